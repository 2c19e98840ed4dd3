/*
 * Wraps an MIDP Graphics with thin drawing and clipping pass-throughs. It also maps a bit-flag
 * font code to one of twelve proportional fonts, which are used to draw, measure and wrap text.
 * The constructor fills the static font table that setFont, measureWidth, measureHeight and
 * wrapText read through pickFont, so one instance must exist before any of them runs. The public
 * graphics field must be assigned before any drawing call. wrapText splits text into lines within
 * a pixel width, breaking at spaces, at newlines and around CJK characters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsHelper {
    /**
     * Every drawing and clipping wrapper dereferences this field.
     */
    public Graphics graphics;
    private static Font fontPlainSmall;
    private static Font fontBoldSmall;
    private static Font fontBoldItalicSmall;
    private static Font fontItalicSmall;
    private static Font fontPlainMedium;
    private static Font fontBoldMedium;
    private static Font fontBoldItalicMedium;
    private static Font fontItalicMedium;
    private static Font fontPlainLarge;
    private static Font fontBoldLarge;
    private static Font fontBoldItalicLarge;
    private static Font fontItalicLarge;
    
    /**
     * Each construction reassigns the same shared static fonts.
     */
    public GraphicsHelper() {
        fontPlainSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontBoldItalicSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
        fontItalicSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        fontPlainMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontBoldItalicMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        fontItalicMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        fontPlainLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontBoldItalicLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        fontItalicLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
    }
    
    public final void setColor(int color) {
        graphics.setColor(color);
    }
    
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
    
    /**
     * fontIndex is the flag code decoded by pickFont.
     */
    public final void setFont(int fontIndex) {
        graphics.setFont(pickFont(fontIndex));
    }
    
    /**
     * The TOP|LEFT anchor makes (x, y) the top-left corner of the text box.
     */
    public final void drawText(String text, int x, int y) {
        graphics.drawString(text, x, y, (Graphics.TOP | Graphics.LEFT));
    }
    
    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
    
    public final void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }
    
    public final int getClipX() {
        return graphics.getClipX();
    }
    
    public final int getClipY() {
        return graphics.getClipY();
    }
    
    public final int getClipWidth() {
        return graphics.getClipWidth();
    }
    
    public final int getClipHeight() {
        return graphics.getClipHeight();
    }
    
    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * Bits 0x1, 0x2 and 0x4 select small, medium and large, and they are tested in that order, so
     * the smallest size that is set wins. Bit 0x10 adds bold and 0x20 adds italic. Example: 0x32
     * gives bold italic medium, and 0x5 gives plain small.
     */
    private static final Font pickFont(int fontIndex) {
        if ((fontIndex & 0x1) != 0) {
            if ((fontIndex & 0x10) != 0) {
                if ((fontIndex & 0x20) != 0) {
                    return fontBoldItalicSmall;
                }
                
                return fontBoldSmall;
            }
            if ((fontIndex & 0x20) != 0) {
                return fontItalicSmall;
            }
            
            return fontPlainSmall;
        }
        
        if ((fontIndex & 0x2) != 0) {
            if ((fontIndex & 0x10) != 0) {
                if ((fontIndex & 0x20) != 0) {
                    return fontBoldItalicMedium;
                }
                
                return fontBoldMedium;
            }
            if ((fontIndex & 0x20) != 0) {
                return fontItalicMedium;
            }
            
            return fontPlainMedium;
        }
        
        if ((fontIndex & 0x4) != 0) {
            if ((fontIndex & 0x10) != 0) {
                if ((fontIndex & 0x20) != 0) {
                    return fontBoldItalicLarge;
                }
                
                return fontBoldLarge;
            }
            if ((fontIndex & 0x20) != 0) {
                return fontItalicLarge;
            }
            
            return fontPlainLarge;
        }
        
        // No size bit is set. measureWidth, measureHeight and wrapText then throw
        // NullPointerException when they use the font.
        return null;
    }
    
    public static final int measureWidth(String text, int fontIndex) {
        return pickFont(fontIndex).stringWidth(text);
    }
    
    /**
     * This is the font's line height; the text argument is not used.
     */
    public static final int measureHeight(String text, int fontIndex) {
        return pickFont(fontIndex).getHeight();
    }
    
    /**
     * Greedy wrapping: each outer pass builds one line from lineStart, and the inner pass widens
     * it one break chunk at a time until it overflows, meets a newline or reaches the end.
     * Example: if the width fits "hello world" but not "hello world foo", the chunks end at 6, 12
     * and 15. The third overflows, so the line is "hello world" and the next line starts at 12.
     */
    public static final String[] wrapText(String text, int maxWidth, int fontIndex) {
        // Empty input still yields one empty line.
        if (text.equals("")) {
            return new String[] {""};
        }
        
        Vector lines = new Vector();
        String line = null;
        
        int lineStart = 0;
        int keepFrom = 0;
        int textLength = text.length();
        int end;
        
        Font font = pickFont(fontIndex);
        
        do {
            end = lineStart;
            int newline = text.indexOf('\n', end);
            
            do {
                // last and oldLine keep the previous end and text, so an overflowing chunk can be
                // rolled back.
                int last = end;
                String oldLine = line;
                end = findBreak(text, end);
                
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                
                // trim drops the space that findBreak includes at each chunk end, so trailing
                // blanks never count toward width.
                line = text.substring(lineStart, end).trim();
                
                if (font.stringWidth(line) > maxWidth) {
                    // Even the first chunk overflows, so one word is cut to the longest prefix
                    // that fits. If no prefix fits, the whole chunk is kept even though it is over
                    // width.
                    if (last == lineStart) {
                        for (int i = line.length() - 1; i > 0; i--) {
                            String part = line.substring(0, i);
                            if (font.stringWidth(part) <= maxWidth) {
                                line = part;
                                end = last + i;
                                break;
                            }
                        }
                    } else {
                        // A later chunk overflowed: the line reverts to its previous text, and the
                        // next line starts at that chunk.
                        line = oldLine;
                        end = last;
                    }
                    break;
                } else if (end == newline) {
                    // Steps past the newline so it is never emitted and the next line starts after
                    // it.
                    end++;
                    break;
                }
            } while (end < textLength);
            
            lines.addElement(line);
            lineStart = end;
        } while (end < textLength);
        
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    /**
     * Returns the exclusive end of the next chunk from start. A CJK character is a chunk of one.
     * Otherwise the chunk runs up to and including the next space, or to the text end, but stops
     * before any CJK character inside it.
     */
    private static final int findBreak(String text, int start) {
        char c;
        
        if (isCjkChar(c = text.charAt(start))) {
            return start + 1;
        }
        
        int k = 0;
        int end;
        
        // indexOf returns 0 only when start is 0 and the text begins with a space; start then
        // moves past it once.
        while ((end = text.indexOf(' ', start)) == 0) {
            start++;
        }
        
        if (end == -1) {
            end = text.length();
        } else {
            end++;
        }
        
        for (k = start + 1; k < end; k++) {
            if (isCjkChar(text.charAt(k))) {
                return k;
            }
        }
        
        return end;
    }
    
    /**
     * Unicode U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF count as CJK, where a line
     * may break between any two characters.
     */
    private static final boolean isCjkChar(int c) {
        if (c >= 0x2e80 && c < 0xac00 || c >= 0xf900 && c < 0xfb00 || c >= 0xff00 && c < 0xffe0) {
            return true;
        }
        
        return false;
    }
}
