package chart;

/**
 * Integer rectangle: x, y is the top-left corner and width, height the size. A new instance is
 * made for every setBounds, since callers keep earlier ones by reference.
 */
public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle() {
	}

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
