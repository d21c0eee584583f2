import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The board as a component. The search runs on the applet's thread, while buttons call go(),
 * step(), stop() and reset() from the event thread. The synchronized methods share this object's
 * monitor.
 */
class Situation extends Component {
   
    private Reine reines_[];
    // nombre de reines enregistrees dans le tableau ci-dessus
    private int nbplacees_;
    /**
     * Indexed [column][row]. ' ' is empty, 'O' is free, 'X' is attacked, 'E' is removed by
     * symmetry, and 'x' and 'e' mark tried squares.
     */
    private char signes_[][];
    /**
     * The column now tried for the first queen; -1 before the first row starts.
     */
    private int premiereReine_;
    private boolean highlight_;
    private int nbsolutions_ = 0;
    /**
     * While stopped_ is true, attendre() keeps waiting. stepping_ makes it stop again after each
     * step.
     */
    private boolean stopped_;
    private boolean stepping_;
    private boolean kill_; // tuer le backtracking pour reamorcage
    // vitesse en nombre de millisecondes (Thread.wait)
    // utilise la methode wait d'Object
    private static final int max_speed_ = 2000;
    /**
     * Timeout of each wait, in milliseconds; it sets the pace of the search.
     */
    private int speed_ = 1000;
    // graphics constants
    private static final int tcase_ = 40;
    /**
     * Eight squares of 40 pixels make 320. The constructor adds 1 for the closing border line and
     * 40 for the text strip above.
     */
    private static final int taille_ = tcase_ * 8; // table
    private static final int tquat_ = tcase_ / 4; // draughts
    private static final int tmquat_ = tquat_ * 2; // draughts
    /**
     * tsix_ is 6 and tmsix_ is 28, so circles and crosses sit 6 pixels inside each 40-pixel square
     * (6 + 28 + 6).
     */
    private static final int tsix_ = tcase_ * 3 / 20; // crosses
    private static final int tmsix_ = tcase_ * 7 / 10; // crosses
    private static final int vsep_ = 10; // separation vert entre sitn et info
    private static final int infoh_ = 30; // info Etat + Etape
    // optimisations
    public static final int OPT90 = 1;
    public static final int OPT_90 = 2;
    public static final int OPT180 = 4;
    public static final int OPTMIRV = 8;
    public static final int OPT90V = 16;
    public static final int OPT180V = 32;
    public static final int OPT_90V = 64;
    private int optimisations_;
    // Etat et Etape: la premiere decrit l'etat du programme, la seconde
    // l'etape de construction en cours
    private String etat_, etape_;
    
    public Situation() {
        reset();
	// Every option starts enabled, matching the initial checkbox states.
	optimisations_ = OPT90 | OPT_90 | OPT180 | OPTMIRV |
	    OPT90V | OPT_90V | OPT180V;
        setSize(taille_ + 1, taille_ + 1 + tcase_);
        setVisible(true);
    }

    /**
     * Reinitialise tout.
     */
    public synchronized void reset() {
	// arreter previous call to placer_{interne} et reamorcer
	kill_ = true;
	notify(); // reveiller attendre()
        // kill_ set above makes the next attendre() throw. That unwinds placer_interne() up to
        // placer(), which returns, and run() starts again.
        reines_ = new Reine[8];
        nbplacees_ = 0;	
	highlight_ = false;
	stopped_ = false;
	stepping_ = false;
	etat_ = "Pr\u00EAt";
	etape_ = "";
	nbsolutions_ = 0;
        signes_ = new char[8][8];
        int i, j;
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 8; j++) {
                signes_[i][j] = ' ';
            }
        }
	repaint();
    }

    /**
     * Lance la recherche en continu.
     */
    public synchronized void go() {	
	setState("Recherche de solution");
	stopped_ = false; // debloquer attendre()
	stepping_ = false;
	// Wakes the search thread if it is blocked in attendre().
	notify(); // reveiller attendre()
    }
    
    public synchronized void step() {
	setState("Pas \u00E0 pas");
	stopped_ = false; // debloquer attendre()
	stepping_ = true;
	notify(); // reveiller attendre()
    }

    /**
     * Not synchronized and sends no notify. A waiting attendre() sees the flag when its timeout
     * ends.
     */
    public void stop() {
	setState("Arr\u00EAt\u00E9");
	stopped_ = true;
    }
    
    /**
     * Change l'etat du programme.
     */
    public void setState(String etat) {
	etat_ = etat;
	repaint();
    }
    /**
     * Change l'etape effectuee.
     */
    public void setStep(String etape) {
	etape_ = etape;
	repaint();
    }
    
    /**
     * Change la vitesse d'execution .
     */
    public void setSpeed(int value) {
	// Maps 0..100 to 0..2000 ms; for example, 50 gives 1000. Zero becomes 1 because wait(0) waits
	// with no timeout.
	speed_ = max_speed_ * value / 100;
	if (speed_ == 0) { speed_ = 1; }
    }

    protected void highlight(Graphics g, int x, int y) {
	g.setColor(Color.red);
	// Centre of the square. Rows are flipped, so row 0 is drawn at the bottom.
	int xx = x * tcase_ + tcase_ / 2, yy = y * tcase_ + tcase_ / 2;
	g.drawLine(xx, taille_ - 0, // vertical
			     xx, taille_ - taille_);
	xx = 0;
	g.drawLine(xx, taille_ - yy, // horizontal
		   taille_, taille_ - yy);
	// diagonales
	xx = 0;
	// Slope -1 on screen. For k = 40 * (y - x), the line passes through the centre of square (x,
	// y).
	int k = tcase_ * (y - x);
	g.drawLine(xx, taille_ - k, // diagonale
		   taille_, taille_ - (taille_ + k));
	xx = 0;
	// Slope +1 line through the same centre, offset by one square.
	k = tcase_ * (y + x + 1);
	g.drawLine(xx, taille_ - k, // diagonale (anti)
		   taille_, taille_ - (-taille_ + k));
    }

    /**
     * Throws when a reset is pending, before or after the wait. It waits at least one speed_ period
     * and keeps waiting while stopped_ is set. In step mode it sets stopped_ again, so the next call
     * blocks.
     */
    private synchronized void attendre() throws Exception {
	if (kill_ == true) { throw new Exception("Killing backtrack"); }
	do {
	    try {
		wait(speed_);
	    } catch (Exception e) {}
	} while (stopped_ == true);
	if (kill_ == true) { throw new Exception("Killing backtrack"); }
	stopped_ = stepping_;
    }
    
    public synchronized void paint (Graphics g) {          
	g.setColor(Color.black);
	g.drawRect(0, 0, taille_, infoh_);
	g.drawString(etat_, 2, g.getFont().getSize() + 1); // un peu d'espace
	g.drawString(etape_, 2, 2 *g.getFont().getSize() + 3);
	// The board starts 40 pixels down, below the 30-pixel text box.
	g.translate(0, tcase_); // sous les labels d'erreur et d'etape
	// Clips to the board plus its one-pixel border.
	g.clipRect(0, 0, taille_ + 1, taille_ + 1);
        g.drawRect(0, 0, taille_, taille_);
	int col, row;
	for (col = 1; col < 8; col++) {
	    g.drawLine(col * tcase_, 0, col * tcase_, taille_);
	    g.drawLine(0, col * tcase_, taille_, col * tcase_);
	}
	if (highlight_) {
	    for(int reine = 0; reine < nbplacees_; reine++) {
		highlight(g, reines_[reine].x(), reines_[reine].y());
	    }
	}
	g.setColor(Color.black);
	for(int reine = 0; reine < nbplacees_; reine++) {
	    // Queen disc, half a square wide and inset a quarter square. Row 0 is at the bottom.
	    g.fillOval(reines_[reine].x() * tcase_ + tquat_,
		       taille_ - (reines_[reine].y() + 1) * tcase_ + tquat_,
		       tmquat_, tmquat_);
        }
	// signes
	for (col = 0; col < 8; col++) {
	    for (row = 0; row < 8; row++) {
		switch (signes_[col][row]) {
		case 'X': // former crosses are drawn in red only when not
		          // highlight_ed
		    if (!highlight_) {
			g.setColor(Color.red);
			g.drawLine(col * tcase_ + tsix_,
				   taille_ - (row * tcase_ + tsix_),
				   (col + 1) * tcase_ - tsix_,
				   taille_ - ((row + 1) * tcase_ - tsix_));
			g.drawLine(col * tcase_ + tsix_,
				   taille_ - ((row + 1) * tcase_ - tsix_),
				   (col + 1) * tcase_ - tsix_,
				   taille_ - (row * tcase_ + tsix_));
			g.setColor(Color.black);
		    }
		    break;
		case 'O':
		    g.setColor(Color.green);
		    g.drawOval(col * tcase_ + tsix_,
			       taille_ - (row + 1) * tcase_ + tsix_,
			       tmsix_, tmsix_);
		    g.setColor(Color.black);
		    break;
		case 'E': // positions supprimees par optimisation
		    g.setColor(Color.green);
		    g.drawLine(col * tcase_ + tsix_,
			       taille_ - (row * tcase_ + tsix_),
			       (col + 1) * tcase_ - tsix_,
			       taille_ - ((row + 1) * tcase_ - tsix_));
		    g.drawLine(col * tcase_ + tsix_,
			       taille_ - ((row + 1) * tcase_ - tsix_),
			       (col + 1) * tcase_ - tsix_,
			       taille_ - (row * tcase_ + tsix_));
		    g.setColor(Color.black);
		    break;
		case 'x': // former crosses are drawn in red only when not
		          // highlight_ed
		    g.setColor(Color.green);
		    g.drawOval(col * tcase_ + tsix_,
			       taille_ - (row + 1) * tcase_ + tsix_,
			       tmsix_, tmsix_);
		    if (!highlight_) {
			g.setColor(Color.red);
			g.drawLine(col * tcase_ + tsix_,
				   taille_ - (row * tcase_ + tsix_),
				   (col + 1) * tcase_ - tsix_,
				   taille_ - ((row + 1) * tcase_ - tsix_));
			g.drawLine(col * tcase_ + tsix_,
				   taille_ - ((row + 1) * tcase_ - tsix_),
				   (col + 1) * tcase_ - tsix_,
				   taille_ - (row * tcase_ + tsix_));
			g.setColor(Color.black);
		    }
		    break;
		case 'e': // cercle et croix en vert
		    g.setColor(Color.green);
		    g.drawOval(col * tcase_ + tsix_,
			       taille_ - (row + 1) * tcase_ + tsix_,
			       tmsix_, tmsix_);
		    g.drawLine(col * tcase_ + tsix_,
			       taille_ - (row * tcase_ + tsix_),
			       (col + 1) * tcase_ - tsix_,
			       taille_ - ((row + 1) * tcase_ - tsix_));
		    g.drawLine(col * tcase_ + tsix_,
			       taille_ - ((row + 1) * tcase_ - tsix_),
			       (col + 1) * tcase_ - tsix_,
			       taille_ - (row * tcase_ + tsix_));
		    g.setColor(Color.black);
		    break;
		} // switch
	    } // for row
	} // for col
    } // paint    

    // Gestion des options //

    /**
     * Retourne les options du jeu.
     *
     * @return options.
     */
    public int optimisations() {
	return optimisations_;
    }

    /**
     * Change les options du jeu.
     *
     * @param optimisations
     */
    public void changerOptimisations(int optimisations) {
	optimisations_ = optimisations;
    }

    /**
     * Ajoute des options au jeu.
     * 
     * @param option
     * @return options
     */
    public int ajouterOptimisations(int option) {
	optimisations_ |= option;
	return optimisations_;
    }

    /**
     * Supprime des options du jeu.
     *
     * @param option
     * @return options
     */
    public int supprimerOptimisations(int option) {
	optimisations_ &= ~ option;
	return optimisations_;
    }

    /**
     * For each first-queen column already tried, marks the symmetric edge squares still 'O' as 'E'
     * for each enabled option. Returns how many cells it changed, counting every row.
     */
    private int optimiser() {
	int ret = 0;
	// efface les positions symetriques de celles deja essayees
	// pour la premiere reine
	if (premiereReine_ > 0) {
	    for (int premreine = 0; premreine < premiereReine_; premreine++) {
		if ((optimisations_ & OPT90) != 0 &&
		    signes_[7][premreine] == 'O') {
		    signes_[7][premreine] = 'E';
		    ret++;
		}
		if ((optimisations_ & OPT180) != 0 &&
		    signes_[7 - premreine][7] == 'O') {
		    signes_[7 - premreine][7] = 'E';
		    ret++;
		}
		if ((optimisations_ & OPT_90) != 0 &&
		    signes_[0][7 - premreine] == 'O') {
		    signes_[0][7 - premreine] = 'E';
		    ret++;
		}
		if ((optimisations_ & OPTMIRV) != 0 &&
		    signes_[7 - premreine][0] == 'O') {
		    signes_[7 - premreine][0] = 'E';
		    ret++;
		}
		if ((optimisations_ & OPT_90V) != 0 &&
		    signes_[0][premreine] == 'O') {
		    signes_[0][premreine] = 'E';
		    ret++;
		}
		if ((optimisations_ & OPT180V) != 0 &&
		    signes_[premreine][7] == 'O') {
		    signes_[premreine][7] = 'E';
		    ret++;
		}
		if ((optimisations_ & OPT90V) != 0 &&
		    signes_[7][7 - premreine] == 'O') {
		    signes_[7][7 - premreine] = 'E';
		    ret++;
		}
	    }
	}
	return ret;
    }

    /**
     * Une version simple de placer().
     */
    public void placer() {
	kill_ = false;
	// Starts stopped, so the first attendre() blocks until Go or Step.
	stopped_ = true;
	stepping_ = false;
	premiereReine_ = -1;
	try {
	    // An exception here comes from attendre() after reset(); the search is simply abandoned.
	    placer_interne();
	} catch (Exception e) { return; } // reamorcage BACKTRACKING
	// done
	setStep("");
	setState("Toutes les solutions ("
			     + nbsolutions_ + ") ont \u00E9t\u00E9 trouv\u00E9es");
	// After the last solution, blocks until the user acts again.
	stopped_ = true;
	try {
	    attendre();
	} catch (Exception e) {}
    }
    
    private Situation placer_interne() throws Exception {
        // renvoie this si une solution est trouvee, sinon null
        int essai, i, nombreSolutionsPossibles, nombrePremierePlace;
	// The outermost call pauses before the first row is examined.
	if (nbplacees_ == 0) { attendre(); }
	if (estSolution() == true) { // solution trouvee
	    nbsolutions_++;
	    // stop() makes the next attendre() block on every solution, even in continuous mode.
	    stop();
	    setState("Solution n\u00B0" + nbsolutions_);
	    attendre();      // voir le point culminant
	    return this;
        }
        i = 0;
	// Setup to check how many are playable
	nombrePremierePlace = nbplacees_;
	setStep("Recherche des positions possibles pour la "
		       + (nombrePremierePlace + 1) + "e reine");
	// show diagonals
	if (nbplacees_ > 0) {
	    highlight_ = true;
	    repaint();
	    attendre();
	}
	// first, find how many boxes are available for this queen
	nombreSolutionsPossibles = 0;
	// Row nombrePremierePlace is the row of the next queen; each of its columns becomes 'O' or
	// 'X'.
	for (i = 0; i < 8; i++) {
	    if (estLibre(i, nombrePremierePlace) == true) {
		signes_[i][nombrePremierePlace] = 'O';
		nombreSolutionsPossibles++;
	    } else {
		signes_[i][nombrePremierePlace] = 'X';
	    }
	}
	// effacer les cases interdites par optimisations
	nombreSolutionsPossibles -= optimiser();
	if (nombreSolutionsPossibles != 0) {
	    repaint();
	    attendre();
	    if (nombreSolutionsPossibles == 1) {
		setStep("1 position possible pour la "
			       + (nombrePremierePlace + 1) + "e reine");
	    } else {
		setStep(nombreSolutionsPossibles
			       + " positions possibles pour la "
			       + (nombrePremierePlace + 1) + "e reine");
	    }
	} else {
	    setStep("Aucune position possible pour la " + (nombrePremierePlace + 1) + "e reine");
	}
	// Plus besoin, maintenant on choisit parmi les positions relevees
	highlight_ = false;
	repaint();
	attendre();
	Situation arbrereturn = null;
	// get possible movements:
	essai = 0;
	i = 0;
	while (i < 8) {
	    // For the first row, optimiser() runs again before each column, with premiereReine_ set to
	    // that column.
	    if (nbplacees_ == 0) { // premiere reine : effacer les positions
		                   // symetriques de celles deja essayees
		premiereReine_ = i;
		nombreSolutionsPossibles -= optimiser();
	    }
	    // Tested after optimiser(), so squares turned to 'E' are skipped.
	    if (signes_[i][nombrePremierePlace] == 'O') {
		essai++;
		setStep("Essai de la " + essai + "e position pour la "
			       + (nombrePremierePlace + 1) + "e reine");
		poserReine(i, nombrePremierePlace);
		attendre();
		if (placer_interne() == null) {
		    annulerReine(false);
		    setStep("La " + essai + "e position pour la "
				   + (nombrePremierePlace + 1) + "e reine a men\u00E9 \u00E0 une impasse");
		} else {
		    arbrereturn = this;
		    annulerReine(true);
		    setStep("Retour arri\u00E8re pour rechercher d'autres solutions");
		}
		attendre();
	    }
	    i++;
	}
	setStep("Toutes les positions possibles pour la "
		       + (nombrePremierePlace + 1) + "e reine ont \u00E9t\u00E9 essay\u00E9es");
	// clear all current lines...
	attendre();
	// Clears only this row's marks, including 'x' and 'e', before returning to the caller's row.
	for (int k = 0; k < 8; k++) {
	    signes_[k][nombrePremierePlace] = ' ';
	}
	return arbrereturn;
    }

    /**
     * Place une reine dans l'echiquier.
     *
     * @param x
     * @param y
     */
    protected synchronized void poserReine(int x, int y) {
	// nbplacees_ is the top of a stack of 8. estSolution() stops the recursion at 8, so no more
	// are pushed.
	reines_[nbplacees_++] = new Reine(x, y);
	repaint();
    }

    protected synchronized void annulerReine(boolean abouti) {
	// Pops the last queen. Its square keeps a mark saying how the branch ended.
	nbplacees_--;
	Reine tmp = reines_[nbplacees_];
	reines_[nbplacees_] = null;
	// 'e' si la branche a abouti a une solution, 'x' sinon
	if (abouti == true) {
	    signes_[tmp.x()][tmp.y()] = 'e';
	} else {
	    signes_[tmp.x()][tmp.y()] = 'x';
	}
	repaint();
    }

    /**
     * Verifie si un bloc est libre.
     *
     * @param x
     * @param y
     * @return boolean == vrai si le block est libre.
     */
    public synchronized boolean estLibre(int x, int y) {
	// A square is free only when no placed queen attacks it; an empty board makes every square
	// free.
	for(int reine = 0; reine < nbplacees_; reine++) {
	    if (reines_[reine].prend(x, y))
		return false;
        }
	return true;
    }

    /**
     * Cherche une solution... Les 8 reines sont placees.
     *
     * @return boolean == vrai si solution trouvee
     */
       public boolean estSolution() {
       if (nbplacees_ == 8) { return true; }
       return false;
    }

    /**
     * Retourne l'etat de la situation.
     *
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
	String cr = System.getProperty("line.separator");
	for (int i = 0; i < nbplacees_; i++) {
	    sb.append(Integer.toString(i)+" : "+reines_[i].toString());
	    sb.append(cr);
        }
        return sb.toString();
    }  
}
