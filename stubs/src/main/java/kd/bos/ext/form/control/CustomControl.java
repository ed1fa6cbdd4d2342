// Stand-in for the host platform's custom form control (kd.bos.ext.form.control.CustomControl): keeps every data
// string pushed to it, in order, so an example or test can read what the page would have received.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomControl {

    private final String key;
    private final List<String> pushedData = new ArrayList<>();

    public CustomControl(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setData(String data) {
        pushedData.add(data);
    }

    /** The last data pushed, or null. */
    public String getData() {
        return pushedData.isEmpty() ? null : pushedData.get(pushedData.size() - 1);
    }

    public List<String> getPushedData() {
        return Collections.unmodifiableList(pushedData);
    }
}
