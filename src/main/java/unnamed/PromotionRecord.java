package unnamed;

/** One line of promotion income: a friend's purchase (type 1 direct, 2 via an agent) or a reward (type 3). */
public class PromotionRecord {
    public int recordId;
    public int type;
    /** The friend's first purchase. */
    public boolean first;
    /** The income period (week, month, quarter or year). */
    public String period;
    /** 2 super VIP, else general VIP. */
    public int vipType;
    /** What the friend paid, in cents. */
    public int payAmount;
    /** The income share, as the server words it. */
    public String incomeValue;
    /** The income, in cents. */
    public int amount;
    public long createTime;
}
