package unnamed;

import java.util.Vector;

/** An element visitor that lays out elements of a Container in
	a grid.
*/
public final class GridLayout implements ElementVisitor {
	/**
	 * The constructor that sets fields rejects zero or negative rows or columns, because the cell
	 * size is divided by them. It also rejects negative gaps.
	 */
	private int rows;
	private int columns;
    private int hgap;
    private int vgap;
    private int cellWidth = -1;
    private int cellHeight = -1;

    /** Creates a grid layout with 1 row and 1 column */
    public GridLayout(){
        this(1, 1);
    }
    
    /** Creates a grid layout with 1 row and 1 column; the arguments are not used */
    private GridLayout(int rows, int columns){
        this(1, 1, 0, 0);
    }
    
    /** Creates a grid layout with a set number of rows and columns and no gaps; the cell size arguments are not used */
    private GridLayout(int rows, int columns, int cellWidth, int cellHeight){
        this(rows, columns, 0, 0, -1, -1);
    }

    /** Creates a grid layout with a set number of rows and columns and gaps between cells; the cell size is derived from the container */
    private GridLayout(int rows, int columns, int hgap, int vgap, int cellWidth, int cellHeight){
    	if (rows <= 0 || columns <= 0 || hgap < 0 || vgap < 0) {
            throw new IllegalArgumentException("Illegal arguments on GridLayout manager");
        } else {
            this.rows = rows;
            this.columns = columns;
            this.hgap = hgap;
            this.vgap = vgap;
            // The size arguments are ignored, so visit always derives the cell size from the
            // container.
            this.cellWidth = -1;
            this.cellHeight = -1;
        }
    }

	public final void visit(Container element) {
		int maxWidth = 0;
    	int maxHeight = 0;
		Widget child;
		
		// Nested containers are laid out before their sizes are read, so the sizes reflect their
		// own children.
		for (int i = 0; i < element.children.size(); i++) {
			child = (Widget)element.children.elementAt(i);
			
			// Perform layout on any child container's
			if (child instanceof Container) {
				Container container = (Container)child;
				container.layoutManager.visit(container);
			}
			
			// Retrieve or calculate preferred size
			int []size = child.getFixedSize();
			if (size == null) {
				size = child.getPreferredSize();
			}
			// A child with no size is left out of the maximum but still receives a cell below.
			if (size == null) {
				continue;				
			}
			
        	// Keep a record of largest child
        	if (size[0] > maxWidth) {
        		maxWidth = size[0];
        	}
        	if (size[1] > maxHeight) {
        		maxHeight = size[1];
        	}   

		}

    	// Derive the total size from number of rows and columns
    	int []grid = element.getFixedSize();
		if (grid == null) {
			grid = new int[] { 
				maxWidth * columns, 
				maxHeight * rows
			};
		}        	

    	int width = grid[0];
    	int height = grid[1];
		element.width = width;
		element.height = height;

		// Integer division drops the remainder. For example, width 240, 3 columns and hgap 6 give
		// (240 - 12) / 3 = 76.
		int cellWidth = this.cellWidth == -1
			? (width - hgap * (columns - 1)) / columns : this.cellWidth;
		int cellHeight = this.cellHeight == -1
			? (height - vgap * (rows - 1)) / rows : this.cellHeight;
        
        int gridWidth = columns * cellWidth + (columns - 1) * hgap;
        int gridHeight = rows * (cellHeight + vgap);
        int x = 0, y = 0;
        
        // Align the grid vertically per the style of the container
        int style = element.getStyle();
        // The first matching bit wins, in the order 8, 0x20, 0x10. With none set, y stays 0.
        if ((style & 8) == 8) {
        	y = 0;
        } else if ((style & 0x20) == 32) {
        	y = element.height / 2 - gridHeight / 2;
        } else if ((style & 0x10) == 16) {
        	y = element.height - gridHeight;
        }

        // Align the grid horizontally per the style of the container
        if ((style & 4) == 4) {
        	x = 0;
        } else if ((style & 1) == 1) {
        	x = (element.width - gridWidth) / 2;
        } else if ((style & 2) == 2) {
        	x = element.width - gridWidth;
        }
       
       	Vector children = element.children;
       	Widget w;

        for (int r = 0; r < rows; r++) {
        	for (int col = 0; col < columns; col++) {          
        		// Cells are filled row by row. With 3 columns, child 4 goes to row 1, column 1.
        		// Children beyond rows × columns are never positioned.
        		int index = r * columns + col; 
        		if (index >= children.size()) {
        			continue;
        		}
        		
				w = (Widget)children.elementAt(index);
                
                // Set cell size
		        w.width = cellWidth;
				w.height = cellHeight;

				// Position the element in its cell
				w.x = col * (cellWidth + hgap) + x;
				w.y = r * (cellHeight + vgap) + y;          
          	}
        }

    }
	
	public final int getColumns() {
		return columns;
	}
}
