package jp.co.sellerex.viewer.exception;

/**
 * OlympusViewerのエクセプションクラス<br>
 * 実行時の例外を簡素化するために独自のExceptionを定義する。
 *
 */
public class IDAException extends Exception {
    private static final long serialVersionUID = -6264283653513247127L;

    /** 基本コンストラクタ */
    public IDAException() {
        super();
    }
    /**
     * コンストラクタ
     * @param message 例外に設定するエラーメッセージ
     */
    public IDAException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     * @param cause 発生元の例外
     */
    public IDAException(Throwable cause) {
        super(cause);
    }

    /**
     * コンストラクタ
     * @param message 例外に設定するエラーメッセージ
     * @param cause 発生元の例外
     */
    public IDAException(String message, Throwable cause) {
        // Keeps the message and the originating exception together, so a lower-level failure can
        // be wrapped without losing its stack trace.
        super(message, cause);
    }
}
