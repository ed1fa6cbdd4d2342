// Stand-in for the host platform's language enum (kd.bos.lang.Lang): the current language comes from RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
