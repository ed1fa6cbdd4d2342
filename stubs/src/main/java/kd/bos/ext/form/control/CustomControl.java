// Stand-in for the host platform's custom form control (kd.bos.ext.form.control.CustomControl): keeps the last data
// string pushed to it, so an example or test can read what the page would have received.
package kd.bos.ext.form.control;

public class CustomControl {

    private final String key;
    private String data;

    public CustomControl(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** The last data pushed, or null. */
    public String getData() {
        return data;
    }
}
