/*
 * A tile in a grid path puzzle owned by PuzzleScreen, with up to four link flags saying which
 * sides connect. Kinds 1 to 6 are two-sided pipe segments placed by cell index; kinds 7 and 8 are
 * special tiles placed by coordinates and drawn from the border image. advance() follows the path
 * one step: pickDirection chooses an exit side other than the entry side, the neighbour there must
 * exist and link back, and tryDirection records on that neighbour the side it was entered from.
 * Reached tiles are marked selected, which changes how draw renders them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Piece
{
  private int col;
  private int row;
  private boolean selected;
  private boolean linkUp;
  private boolean linkRight;
  private boolean linkDown;
  private boolean linkLeft;
  /**
   * Side this tile was entered from, or -1; directions are 0 row-1, 1 row+1, 2 col-1, 3 col+1,
   * matching linkUp, linkRight, linkDown and linkLeft in that order.
   */
  private int lastDir;
  private int kind;
  private final PuzzleScreen board;

  public final void draw(Graphics g, int x, int y)
  {
    // Kind 7 always shows the 26x26 cell at (0,26) of the border image.
    if (this.kind == 7)
    {
      ImageUtil.drawClipped(g, PuzzleScreen.getBorderImage(this.board), x, y, 0, 26, 26, 26);
      return;
    }
    if (this.kind == 8)
    {
      // Kind 8 shows the cell at (0,0) until reached, then the (0,26) cell drawn with transform 2.
      if (!this.selected)
      {
        ImageUtil.drawClipped(g, PuzzleScreen.getBorderImage(this.board), x, y, 0, 0, 26, 26);
        return;
      }
      ImageUtil.drawImageRegion(g, PuzzleScreen.getBorderImage(this.board), 0, 26, 26, 26, 2, x, y, 0);

      return;
    }

    if (this.selected)
    {
      // Kinds 1 to 6 use a 28-pixel column at x = 28*(kind-1), top row when selected and bottom
      // row otherwise; kind 3 unselected reads from (56,28).
      ImageUtil.drawClipped(g, PuzzleScreen.getWallImage(this.board), x, y, 28 * (this.kind - 1), 0, 28, 28);
    }
    else
    {
      ImageUtil.drawClipped(g, PuzzleScreen.getWallImage(this.board), x, y, 28 * (this.kind - 1), 28, 28, 28);
    }
  }

  private boolean tryDirection(int dir) {
    // Succeeds only if this tile links on side dir, then records dir as the entry side so its own
    // next advance leaves by its other link.
    if (dir == 0 && this.linkUp) {
      this.lastDir = 0;
      return true;
    }

    if (dir == 1 && this.linkRight) {
      this.lastDir = 1;
      return true;
    }

    if (dir == 2 && this.linkDown) {
      this.lastDir = 2;
      return true;
    }

    if (dir == 3 && this.linkLeft)
    {
      this.lastDir = 3;
      return true;
    }

    return false;
  }

  public Piece(PuzzleScreen board, boolean upDirection, int col, int row) {
    this.lastDir = -1;
    this.board = board;

    // Kind 7 starts with entry side 2, so its first advance exits by direction 3 (col+1); kind 8
    // starts with none and would pick 2.
    if (upDirection) {
      this.lastDir = 2;
      this.linkDown = true;
      this.linkLeft = true;
      this.kind = 7;
    } else {
      this.linkDown = true;
      this.linkLeft = true;
      this.kind = 8;
    }

    this.col = col;
    this.row = row;
  }

  public Piece(PuzzleScreen board, int kind, int index)
  {
    this.lastDir = -1;
    this.board = board;

    this.kind = kind;

    // Each pipe kind links two sides: 1 = 1+2, 2 = 0+1, 3 = 1+3, 4 = 0+3, 5 = 0+2, 6 = 2+3; any
    // other kind gets no links.
    switch (kind) {
    case 1:
      this.linkRight = true;
      this.linkDown = true;
      break;
    case 2:
      this.linkRight = true;
      this.linkUp = true;
      break;
    case 3:
      this.linkLeft = true;
      this.linkRight = true;
      break;
    case 4:
      this.linkLeft = true;
      this.linkUp = true;
      break;
    case 5:
      this.linkUp = true;
      this.linkDown = true;
      break;
    case 6:
      this.linkLeft = true;
      this.linkDown = true;
    }

    // Row-major position; with 6 columns, index 14 gives col 2, row 2.
    this.col = (index % PuzzleScreen.getColumns(board));

    this.row = (index / PuzzleScreen.getColumns(board));
  }

  public final void setIndex(int index)
  {
    this.col = (index % PuzzleScreen.getColumns(this.board));
    this.row = (index / PuzzleScreen.getColumns(this.board));
  }

  private int pickDirection()
  {
    // Picks the first linked side in order 0, 1, 2 that is not the entry side, else 3 without
    // checking linkLeft; kind 3 entered from side 1 has no other link among 0..2 and returns 3.
    if ((this.linkUp) && (this.lastDir != 0))
      return 0;
    if ((this.linkRight) && (this.lastDir != 1))
      return 1;
    if ((this.linkDown) && (this.lastDir != 2)) {
      return 2;
    }

    return 3;
  }

  /**
   * Same lookup as advance but the found tile is not marked selected; tryDirection still updates
   * the neighbour's entry side.
   */
  private Piece neighbor(int dir) {
    int nc = this.col;
    int nr = this.row;

    switch (dir) {
    case 0:
      nr--;
      break;
    case 1:
      nr++;
      break;
    case 2:
      nc--;
      break;
    case 3:
      nc++;
    }

    // outside the grid only the exit cell can be reached
    if ((nc < 0) || (nr >= PuzzleScreen.getRows(this.board)) || (nc >= PuzzleScreen.getColumns(this.board)) || (nr < 0))
    {
      if ((PuzzleScreen.getExitCell(this.board).col == nc) && (PuzzleScreen.getExitCell(this.board).row == nr)) {
        return PuzzleScreen.getExitCell(this.board);
      }
      return null;
    }
    // The row-major index must also fall inside the cells array and hold a tile.
    if ((PuzzleScreen.getColumns(this.board) * nr + nc >= PuzzleScreen.getCells(this.board).length) || (PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] == null))
    {
      return null;
    }

    // the neighbour must have a link on the opposite side
    switch (dir)
    {
    case 0:
      return PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(1) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
    case 1:
      return PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(0) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
    case 2:
      return PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(3) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
    case 3:
      return PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(2) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
    }
    return null;
  }

  public final Piece advance()
  {
    // Returns the next tile on the path, or null when the way is blocked; the exit cell is
    // accepted by its coordinates alone, without a link check.
    int dir = pickDirection();

    int nc = this.col;
    int nr = this.row;

    switch (dir)
    {
    case 0:
      nr--;
      break;
    case 1:
      nr++;
      break;
    case 2:
      nc--;
      break;
    case 3:
      nc++;
    }

    Piece result = null;

    if ((nc < 0) || (nr >= PuzzleScreen.getRows(this.board)) || (nc >= PuzzleScreen.getColumns(this.board)) || (nr < 0))
    {
      if ((PuzzleScreen.getExitCell(this.board).col == nc) && (PuzzleScreen.getExitCell(this.board).row == nr))
        result = PuzzleScreen.getExitCell(this.board);
    }
    else if ((PuzzleScreen.getColumns(this.board) * nr + nc < PuzzleScreen.getCells(this.board).length) && (PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] != null))
    {
      switch (dir)
      {
      case 0:
        result = PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(1) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
        break;
      case 1:
        result = PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(0) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
        break;
      case 2:
        result = PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(3) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
        break;
      case 3:
        result = PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)].tryDirection(2) ? PuzzleScreen.getCells(this.board)[(PuzzleScreen.getColumns(this.board) * nr + nc)] : null;
      }

    }

    // Only the reached tile is marked; this tile's selected flag is left as it is.
    if (result != null) {
      result.selected = true;
    }

    return result;
  }

  public static int getCol(Piece p) {
    return p.col;
  }

  public static int getRow(Piece p)
  {
    return p.row;
  }

  /**
   * Returns the value just stored, so the call can sit inside an expression.
   */
  public static boolean setSelected(Piece p, boolean value) {
    p.selected = value;
    return value;
  }
}
