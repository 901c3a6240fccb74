// Stand-in host glue: a message the form showed the user (tip, error, success, message or confirm).
package kd.bos.stub;

import kd.bos.form.ConfirmCallBackListener;

public class Message {
    private final String kind;
    private final String text;
    private final ConfirmCallBackListener listener;
    private boolean answered;

    public Message(String kind, String text, ConfirmCallBackListener listener) {
        this.kind = kind;
        this.text = text;
        this.listener = listener;
    }

    /** tip, error, success, message or confirm. */
    public String getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    /** The confirm's callback id (null for other kinds). */
    public String getCallBackId() {
        return listener == null ? null : listener.getCallBackId();
    }

    ConfirmCallBackListener getListener() {
        return listener;
    }

    public boolean isAnswered() {
        return answered;
    }

    void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
