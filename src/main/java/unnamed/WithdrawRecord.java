package unnamed;

import java.io.Serializable;

/** One withdrawal: type 1 USDT (with network, fee and amount received), else Alipay; amount in cents. */
public class WithdrawRecord implements Serializable {
    public String orderId;
    public int type;
    public String address;
    public double receivedAmount;
    public int networkType;
    public double fee;
    public String networkName;
    public int status;
    public long createTime;
    public int amount;
}
