package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;

/**
 * Live connection to an article: listens to "article/{key}/updated" and, when that time grows,
 * loads the article again from the backend and then runs the update listener.
 */
public class ArticleFirebaseConnection extends FirebaseConnection {

    private ArticleFirebaseConnection(String key) {
        super("article", key);
    }

    public static ArticleFirebaseConnection init(String key) {
        return new ArticleFirebaseConnection(key);
    }

    @Override
    protected void reload() {
        BelsatroSDK.getArticle(key)
                .setUpdateInterval(0)
                .onData(data -> notifyUpdate())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }
}
