/*
 * Every event reports one line, and showLine prints and returns unpaid until setPaid(true) is
 * called.
 */
package billing;

/**
 * 计费服务的替身（stand-in），不是真正的计费：真正的短信计费服务在这里无法使用。
 * 每个计费事件由若干条短信组成；替身不发送任何短信，总是回答未付费。
 * 只有测试自己调用 setPaid(true) 时才回答已付费。
 */
public final class SmsBilling {
    private boolean paid = false;

    /**
     * 事件需要发送的短信条数
     */
    public int lineCount(int eventId) {
        return 1;
    }

    /**
     * 发送事件的第 n 条短信，返回是否付费成功
     */
    public boolean showLine(int eventId, int n, boolean confirm) {
        System.out.println("sms " + eventId + "/" + n + (paid ? " paid" : " unpaid"));
        return paid;
    }

    /**
     * 只供测试使用
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
