// Stand-in for the host platform's form view implementation: holds one page (page id, data model, page cache,
// custom controls) and records the views refreshed, so an example or test can print them.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private final String pageId;
    private final FormDataModel model;
    private final PageCache pageCache;
    private final Map<String, CustomControl> controls = new ConcurrentHashMap<>();
    private final List<String> updatedViews = new ArrayList<>();

    /** A page showing the given data (a bill or base-data object with its entries). */
    public FormView(String pageId, DynamicObject dataEntity) {
        this.pageId = pageId;
        this.model = new FormDataModel(dataEntity);
        this.pageCache = new PageCache(pageId);
    }

    /** A page showing new, empty data of the given entity. */
    public FormView(String pageId, String entityNumber) {
        this.pageId = pageId;
        this.model = new FormDataModel(entityNumber);
        this.pageCache = new PageCache(pageId);
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public CustomControl getControl(String key) {
        return controls.computeIfAbsent(key, CustomControl::new);
    }

    /**
     * The tip is dropped here, whereas the host's view shows the message on the page.
     */
    @Override
    public void showTipNotification(String message) {
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public List<String> getUpdatedViews() {
        return Collections.unmodifiableList(updatedViews);
    }
}
