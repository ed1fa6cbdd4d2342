// Stand-in for the host platform's DTS account switch (kd.bos.orm.datasync.DtsAccountPower): whether data sync (DTS)
// is enabled for this account, from System property dts.account.enable (default true).
package kd.bos.orm.datasync;

public class DtsAccountPower {

    private static final String ENABLE_KEY = "dts.account.enable";

    public static boolean isAccountDtsEnable() {
        String value = System.getProperty(ENABLE_KEY);
        return value == null || value.trim().isEmpty() || Boolean.parseBoolean(value.trim());
    }
}
