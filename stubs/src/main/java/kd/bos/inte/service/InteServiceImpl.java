// Stand-in for the host platform's internationalisation service (kd.bos.inte.service.InteServiceImpl):
// the enabled languages are zh_CN and en_US.
package kd.bos.inte.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceImpl {

    public List<EnabledLang> getEnabledLang() {
        return Arrays.asList(new EnabledLang(Lang.zh_CN.name()), new EnabledLang(Lang.en_US.name()));
    }
}
