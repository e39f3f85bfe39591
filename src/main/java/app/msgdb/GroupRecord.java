/*
 * A plain data row whose fields default to "" and 0, so an unfilled field is never null.
 */
package app.msgdb;

/**
 * One row of the server's pay_info table: a point purchase, keyed by merchant_uid and user_seq.
 * apply_stat is 1 when paid, 0 when refused and 9 when cancelled.
 */
public class GroupRecord {
    public String merchantUid = "";
    public int userSeq = 0;
    public int paidAmount = 0;
    public int applyStat = 0;
    public String applyDate = "";
}
