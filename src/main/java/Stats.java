final class Stats {

  public short flags;
  public int count;
  public int offset;
  public int length;
  public short kind;

}
