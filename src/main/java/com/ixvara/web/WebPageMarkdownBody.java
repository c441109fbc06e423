package com.ixvara.web;

/**
 * A text page in markdown. A static page links to no other page.
 */
public class WebPageMarkdownBody extends WebPageBodyBase {
    public String text = "";
    public String pageWidth = "centered";
    public boolean staticPage = true;

    public WebPageMarkdownBody setText(String text) {
        this.text = text;
        return this;
    }

    public WebPageMarkdownBody setPageWidth(String pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public WebPageMarkdownBody setStaticPage(boolean staticPage) {
        this.staticPage = staticPage;
        return this;
    }
}
