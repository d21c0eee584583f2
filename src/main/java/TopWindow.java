/*
 * A top-level frame with no layout manager that fits itself around its first child's preferred
 * size plus insets, ignoring any other children.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;

class TopWindow extends Frame {
    public TopWindow(String title) {
    	super(title);
    	setLayout(null);
    }
    
    public void doLayout() {
		Component comps[] = getComponents();
		Dimension size;
		// With no child the frame keeps its current size.
		if (comps.length == 0) { return; }
		size = comps[0].getPreferredSize();
		Insets ins = getInsets();
		setSize(ins.left + size.width + ins.right,
			   ins.top + size.height + ins.bottom);
		comps[0].setBounds(ins.left, ins.top, size.width, size.height);
	}
}
