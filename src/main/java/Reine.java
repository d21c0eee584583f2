/**
 * Stores one queen's square; prend is true when a square shares its column, row or a diagonal,
 * shown by equal or opposite coordinate differences.
 */
class Reine {
    
    private int x_; // les coordonnees de
    private int y_; // la reine

    public Reine(int x, int y) {
	x_ = x;
	y_ = y;
    }
    public int x() { return x_; }
    public int y() { return y_; }
    public String toString() { 
	return "Reine en (" + x_ + "," + y_ + ")";
    }
    public boolean prend(int x, int y) {
	return (x == x_ || y == y_
		|| x - x_ == y - y_ || x - x_ == -(y - y_));
    }
}
