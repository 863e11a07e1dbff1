/*
 * Plain data record for one item: a numeric code, level, base value, limit and step, its owner,
 * and optional task, referer, detail, urgency and tag.
 */
package unnamed;

public final class ItemInfo
{
  int code;
  byte level = 1;
  int baseValue;
  int limit;
  int step = 1;
  Owner owner;
  public String taskId;
  public String referer;
  public String detail;
  public boolean urgent;
  public String tag;

  public ItemInfo(int code, byte category, int base, int maximum, Owner owner)
  {
    this.code = code;
    limit = base;
    baseValue = base;
    step = maximum;
    this.owner = owner;
  }
}
