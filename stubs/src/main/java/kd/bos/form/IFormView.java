// Stand-in for the host platform's form view (kd.bos.form.IFormView): the page's data model, page cache and
// controls, and the tips and refreshes the page shows. FormView is the plain implementation.
package kd.bos.form;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.cache.PageCache;

public interface IFormView {

    FormDataModel getModel();

    PageCache getPageCache();

    CustomControl getControl(String key);

    void showTipNotification(String message);

    void updateView(String key);
}
