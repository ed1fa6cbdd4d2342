/*
 * Loads the numbers of the enabled languages once, when the class is initialised, and returns that
 * same set on every call. Languages enabled afterwards are not seen until the class is loaded
 * again.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

public class LangUtil {


    private static final Set<String> enableLangNums;
    static {
        InteServiceImpl inteService = new InteServiceImpl();
        List<EnabledLang> enabledLang = inteService.getEnabledLang();
        enableLangNums = enabledLang.stream().map(EnabledLang::getNumber)
                .collect(Collectors.toSet());

    }

    public static Set<String> getEnableLangNums() {
        return enableLangNums;
    }
}
