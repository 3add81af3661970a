/*
 * Holds one of four payloads chosen by the constructor and recorded in kind: 0 is a byte grid
 * stored as data[row][column] with its size in columns and rows, 1 is empty, 2 reads styled
 * attributes from an XML parser, and 3 wraps a View. The cell accessors and the grid rendering in
 * toString work only for kind 0; on other kinds the cast or indexing of data fails at run time.
 */
package app.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import app.layout.ConstraintSnapshot;
import app.layout.StyleableAttrs;

public final class ConstraintHolder {
    public Object data;
    public final int kind;
    public int columns;
    public int rows;

    /**
     * Kind 2: data starts as an empty list, and columns and rows receive resource ids from
     * attribute indexes 0 and 1, not grid sizes; rows stays -1 when index 1 is absent.
     */
    public ConstraintHolder(Context context, XmlPullParser parser) {
        this.kind = 2;
        this.data = new ArrayList<>();
        this.rows = -1;
        TypedArray typedArray = context.obtainStyledAttributes(Xml.asAttributeSet(parser), StyleableAttrs.STATE);
        int typedArrayCount = typedArray.getIndexCount();
        int i = 0;
        while (i < typedArrayCount) {
            int typedIndex = typedArray.getIndex(i);
            if (typedIndex == 0) {
                this.columns = typedArray.getResourceId(typedIndex, this.columns);
            } else if (typedIndex == 1) {
                this.rows = typedArray.getResourceId(typedIndex, this.rows);
                // If the index-1 attribute is not a resource reference, getResourceId returns the
                // -1 default and this lookup throws Resources.NotFoundException.
                String typeName = context.getResources().getResourceTypeName(this.rows);
                String entryName = context.getResources().getResourceName(this.rows);
                if ("layout".equals(typeName)) {
                    // Only layout resources are inflated; the cast throws ClassCastException if
                    // the layout root is not a ConstraintLayout.
                    ConstraintLayout root = (ConstraintLayout) LayoutInflater.from(context).inflate(this.rows, null);
                    ConstraintSnapshot nullConstraintSet = new ConstraintSnapshot();
                    nullConstraintSet.readFrom(root);
                }
            }
            ++i;
        }
        // Recycling hands the array back to the framework, so it must not be read after this line.
        typedArray.recycle();
    }

    public byte getCell(int column, int row) {
        return ((byte[][]) this.data)[row][column];
    }

    /**
     * The int is narrowed to a byte, so 300 is stored as 44 and 255 as -1.
     */
    public void setCell(int column, int row, int value) {
        ((byte[][]) this.data)[row][column] = (byte) value;
    }

    public void setFlag(int column, int row, boolean flag) {
        ((byte[][]) this.data)[row][column] = (byte) (flag ? 1 : 0);
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                // Each cell takes two characters and each row one newline, so 3 columns by 2 rows
                // needs exactly 14 characters, which matches this capacity.
                StringBuilder stringBuilder = new StringBuilder((this.columns << 1) * this.rows + 2);
                for (int rowIndex = 0; rowIndex < this.rows; ++rowIndex) {
                    for (int columnIndex = 0; columnIndex < this.columns; ++columnIndex) {
                        byte cell = ((byte[][]) this.data)[rowIndex][columnIndex];
                        switch (cell) {
                            case 0:
                                stringBuilder.append(" 0");
                                break;
                            case 1:
                                stringBuilder.append(" 1");
                                break;
                            // Any value other than 0 or 1, such as one stored through setCell,
                            // renders as two spaces.
                            default:
                                stringBuilder.append("  ");
                                break;
                        }
                    }
                    stringBuilder.append('\n');
                }
                return stringBuilder.toString();
            default:
                return super.toString();
        }
    }

    public ConstraintHolder() {
        this.kind = 1;
    }

    public ConstraintHolder(View view) {
        this.kind = 3;
        this.data = view;
    }

    public ConstraintHolder(int columnsCount, int rowsCount) {
        this.kind = 0;
        this.data = new byte[rowsCount][columnsCount];
        this.columns = columnsCount;
        this.rows = rowsCount;
    }
}
