/**
 * Plain holder for a line's ascent, descent, top and block range.
 */
final class LineSegment {

  public short descent;
  public int top;
  public int firstBlock;
  public int lastBlock;
  public short ascent;

}
