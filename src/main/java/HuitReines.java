import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

//   Chaque reine est instance d'un objet de la classe Reine.
//   Une reine se deplace verticalement, horizontalement et en diagonale,
//   dans tous les sens.
//  
//   L'echiquier est represente par une matrice de caracteres.

// La classe Situation permet d'observer l'evolution du programme et
// d'afficher l'echiquier.  Pour cette raison elle definit un certain
// nombre de methodes utilisees par HuitReines et est mise a contribution
// par la methode run() de HuitReines, sa methode placer() dessinant
// l'echiquier au fur et a mesure du deroulement du programme.  Lorsque
// le programme trouve une solution, celle-ci est affichee et il utilise
// stop() pour attendre avant de continuer son recherche.  Tous les appels
// a Situation provoquent l'affichage du nouvel etat de l'echiquier.

// La classe HuitReines est un applet/programme destine a simuler le placement
// de 8 reines sur un echiquier.  La solution au probleme est obtenue par
// la methode placer() de Situation.

public class HuitReines extends Applet implements Runnable,
                                                  ActionListener,
                                                  AdjustmentListener,
                                                  ItemListener {

   // Our GUI components
   private Panel ctrl_ = null;
   private Panel opts_ = null;
   private Button go_ = null;
   private Button step_ = null;
   private Button stop_ = null;
   private Scrollbar scroll_ = null;
   private Label speed_ = null;
   private Situation s_ = null;
   private Checkbox r90_ = null, r_90_ = null, r180_ = null;
   private Checkbox mvert_ = null;
   private Checkbox r90v_ = null, r_90v_ = null, r180v_ = null;

   /**
    * Padding in pixels that doLayout() puts around and between the option panel, the board and the
    * control rows.
    */
   private static final int hpad = 10;
   private static final int vpad = 10;
   
   // Thread functions
   private Thread queens_ = null; // the thread
   /**
    * run() reads this flag only between two complete searches.
    */
   private boolean destroyed_ = false; // final destruction of applet ?

   /**
    * Static and set by main() before the applet is built, because setupGUI() reads it to decide
    * whether to add a Quit button.
    */
   private static boolean application_ = false;
   
   /**
    * Our main function
    * 
    * @param	args
    */
   public static void main(String[] args) {
		TopWindow w; // our main window
		HuitReines r;
		// Must come before new HuitReines(): the constructor builds the GUI and reads this flag
		// then.
		application_ = true;
		w = new TopWindow("Les 8 reines");
		r = new HuitReines();
		w.add(r);
		w.setVisible(true);
		// init() starts the search thread; start() does nothing.
		r.init();
		r.start();
	}
   
   /**
    * Applet initialization
    * 
    * @see	java.applet.Applet#init()
    */
   public void init() {
	   destroyed_ = false;
	   // setupGUI() clears queens_ in the constructor, so the first init() creates the thread
	   // here.
	   if (queens_ == null) {
		   queens_ = new Thread(this);
	   }
	   queens_.start();
   }
   
   /**
    * Destroy applet
    * 
    * @see	java.applet.Applet#destroy()
    */
   public void destroy() {
	   destroyed_ = true;
	   queens_.interrupt();
   }

   /**
    * Applet starting/restarting
    * 
    * @see	java.applet.Applet#start()
    */
   public void start() {
   }
   
   /**
    * Applet stoping (minimized)
    * 
    * @see	java.applet.Applet#stop()
    */
   public void stop() {
   }

   /**
    * Our main run function
    * 
    * @see	java.lang.Runnable#run()
    */
   public void run() {
	   // Each pass runs one full search and then clears the board, so the search starts over until
	   // destroy() sets the flag.
	   while (!destroyed_) {	   	
		   s_.placer(); // Construction de l'arbre
		   s_.reset();  // Reinitialise l'echiquier
	   }
   }

   private void setupGUI() {
	   // First, setup some reference to threads
	   queens_ = null;
	   // With no layout manager, doLayout() below places every child and also sizes the applet.
	   setLayout(null); // No layout manager, we do all ourselves
	   // Options
	   opts_ = new Panel(new GridLayout(0, 1, 5, 15));
	   opts_.add(new Label("Optimisations"));
	   // All boxes start checked to match Situation's constructor, which enables every
	   // optimisation bit.
	   r90_ = new Checkbox("R 90\u00B0", true);
	   r90_.addItemListener(this);
	   opts_.add(r90_);
	   r_90_ = new Checkbox("R -90\u00B0", true);
	   r_90_.addItemListener(this);
	   opts_.add(r_90_);
	   r180_ = new Checkbox("R 180\u00B0", true);
	   r180_.addItemListener(this);
	   opts_.add(r180_);
	   mvert_ = new Checkbox("M Vert.", true);
	   mvert_.addItemListener(this);
	   opts_.add(mvert_);
	   r90v_ = new Checkbox("R 90\u00B0 + MV", true);
	   r90v_.addItemListener(this);
	   opts_.add(r90v_);
	   r_90v_ = new Checkbox("R -90\u00B0 + MV", true);
	   r_90v_.addItemListener(this);
	   opts_.add(r_90v_);
	   r180v_ = new Checkbox("R 180\u00B0 + MV", true);
	   r180v_.addItemListener(this);
	   opts_.add(r180v_);
	   add(opts_);
	   // The drawn stuff
	   s_ = new Situation();
	   add(s_);
	   // Control buttons
	   ctrl_ = new Panel();
	   go_  = new Button("Marche");
	   go_.setActionCommand("Go");
	   go_.addActionListener(this);
	   ctrl_.add(go_);
	   step_ = new Button("Pas \u00E0 pas");
	   step_.addActionListener(this);
	   step_.setActionCommand("Step");
	   ctrl_.add(step_);
	   stop_ = new Button("Arr\u00EAt");
	   stop_.addActionListener(this);
	   stop_.setActionCommand("Stop");
	   ctrl_.add(stop_);
	   Button reset_ = new Button("R\u00E0Z");
	   reset_.addActionListener(this);
	   reset_.setActionCommand("Reset");
	   ctrl_.add(reset_);
	   if (application_) {
		   Button quit_ = new Button("Quitter");
		   quit_.setActionCommand("Quit");
		   quit_.addActionListener(this);
		   ctrl_.add(quit_);
	   }
	   add(ctrl_);
	   // Speed control
	   scroll_ = new Scrollbar(Scrollbar.HORIZONTAL, 50, 1, 1, 101);
	   scroll_.addAdjustmentListener(this);
	   scroll_.setValue(50);
	   add(scroll_);
	   speed_ = new Label("Vitesse : 50%  ");
	   add(speed_);
	   // Background color
	   setBackground(Color.white);
   }
   
   /**
    * The default constructor
    */
   public HuitReines() {
	   super();
	   setupGUI();
	   setVisible(true);
   }

   

   /** 
    * Our layout-manager-less layout
    *@see java.awt.Component#doLayout()
    */
   public void doLayout() {
	   Insets ins = getInsets();
	   Dimension cpref = ctrl_.getPreferredSize();
	   Dimension vsize = s_.getSize();
	   Dimension speedpref = scroll_.getPreferredSize();
	   Dimension slabelpref = speed_.getPreferredSize();
	   Dimension opref = opts_.getPreferredSize();
	   // The board is 321 pixels wide, from Situation's setSize, so this is 331 plus the option
	   // panel width.
	   int totalwidth = vsize.width + opref.width + hpad;
	   // The control row is whichever is wider: the buttons, or the options and board side by
	   // side.
	   int ctrlwidth = cpref.width < totalwidth ? totalwidth : cpref.width;
	   int winh = vsize.height < opref.height ? opref.height : vsize.height;
	   // These offsets centre the narrower block inside ctrlwidth.
	   int canvasleft = (ctrlwidth - totalwidth) / 2;
	   int ctrlleft = (ctrlwidth - cpref.width) / 2;
	   // The applet sets its own size: three vertical gaps, the taller of board and options, the
	   // buttons and the scrollbar.
	   setSize(ins.left + 2 * hpad + ctrlwidth + ins.right,
			   ins.top + 3 * vpad + winh + cpref.height +
			   speedpref.height + ins.bottom);
	   // Place les options
	   opts_.setBounds(ins.left + hpad,
			   ins.top + vpad,
			   opref.width,
			   opref.height);
	   // Place la visualisation de la situation
	   s_.setLocation(ins.left + 2 * hpad + canvasleft + opref.width,
					ins.top + vpad);
	   // Place le groupe de boutons de controle
	   ctrl_.setBounds(ins.left + ctrlleft + hpad,
			   ins.top + vpad + winh,
			   cpref.width,
			   cpref.height);
	   // Place les controles de vitesse
	   scroll_.setBounds(ins.left + hpad,
			   ins.top + vpad + winh + cpref.height,
	   			ctrlwidth - hpad - slabelpref.width,
				speedpref.height);
	   // The label is aligned to the right edge of the control width, and the scrollbar fills the
	   // space to its left.
	   speed_.setBounds(ins.left + ctrlwidth - slabelpref.width + hpad,
			   ins.top + vpad + winh + cpref.height,
			   slabelpref.width,
			   slabelpref.height);
   }

   public Dimension getPreferredSize() {
	   // validate() runs doLayout(), which sets the size, so getSize() then returns the computed
	   // size. TopWindow sizes the frame from this.
	   validate();
	   return getSize();
   }

   /**
    * Handle clicks on buttons etc...
    * 
    * @param event
    * @see	java.awt.event.ActionEvent
    */
   public void actionPerformed(ActionEvent event) {
	// These strings must match the action commands set in setupGUI().
	if (event.getActionCommand().equals("Go")) {
	    s_.go();
	} else if (event.getActionCommand().equals("Step")) {
	    s_.step();
	} else if (event.getActionCommand().equals("Stop")) {
	    s_.stop();
	} else if (event.getActionCommand().equals("Reset")) {
	    s_.reset();
	} else if (event.getActionCommand().equals("Quit")) {
	    System.exit(0); 
	}
   }

    /**
     * Handle events on the scrollbar
     * 
     * @param	event
     */
    public void adjustmentValueChanged(AdjustmentEvent event) {
	int vit = event.getValue();
	// Clamps the value to 100 in case the scrollbar reports more.
	if (vit > 100) { vit = 100; }
	// The delay runs opposite to the speed: 50% gives a delay of 50, which is 1000 ms. 100% gives
	// 0, which Situation raises to 1 ms.
	s_.setSpeed(100 - vit);
	speed_.setText("Vitesse : " + vit + "%");
    }

    /**
     * Handle clicks on checkboxes
     * 
     * @param event
     */
    public void itemStateChanged(ItemEvent event) {
	Checkbox value = ((Checkbox)event.getSource());
	boolean set = value.getState();
	// If the source matches no box, idx stays 0, and adding or removing bit 0 changes nothing.
	int idx = 0;
	if (value == r90_) {               idx = Situation.OPT90; }
	else if (value == r_90_) {        idx = Situation.OPT_90; }
	else if (value == r180_) {        idx =  Situation.OPT180; }
	else if (value == mvert_) {     idx = Situation.OPTMIRV; }
	else if (value == r90v_) {     idx =  Situation.OPT90V; }
	else if (value == r_90v_) {   idx = Situation.OPT_90V; }
	else if (value == r180v_) {   idx =  Situation.OPT180V; }
	if (set == true) {
	    s_.ajouterOptimisations(idx);
	} else {
	    s_.supprimerOptimisations(idx);
	}
    }
}
