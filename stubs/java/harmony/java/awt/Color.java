// Stand-in for droidText's harmony.java.awt.Color, which no registry serves: the colour that
// helpers/PdfDocument hands to iText 2.1.7, which takes java.awt.Color.
package harmony.java.awt;

public class Color extends java.awt.Color {

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
