package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageEventListener;

/**
 * The display side driven by WebPagePresenter; content arrives either as a URL or as a local web
 * document file.
 */
public interface WebPageUi extends PageEventListener {
    /**
     * 加载内容到Ui显示上
     *
     * @param path rawcontent | url | localfile
     * @param isRemote 是否为远程内容
     */
    void load(String path, boolean isRemote);

    /**
     * 加载本地的文件
     */
    void loadWebDoc(String path);
}
