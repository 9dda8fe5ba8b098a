package jp.co.talvara.onesdk;

/** OneSDKViewが外部ページの読み込み開始・終了を広告枠(place)ごとに通知する */
public interface OneSDKListeners {
    void startLoad(int place);

    void finishLoad(int place);
}
