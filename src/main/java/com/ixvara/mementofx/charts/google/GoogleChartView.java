/*
 * Hosts a Google chart in a WebView that fills this pane, moving through a fixed sequence of steps
 * on a task queue shared by every view. The constructor queues the WebView setup, and a height
 * change then loads the chart page. A successful load queues injection of the data and options as
 * window.InjectedObject, followed by a call to loadChartLibrary. The page reports back through
 * chartLibraryLoaded, which queues drawChart and marks the view initialized. Double-clicks can be
 * swallowed by a wrapping event dispatcher.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.utils.TaskQueueFxExecutor;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleChartView extends AnchorPane{

    protected WebView webview;
    protected WebEngine webengine;
    protected boolean initialized;
    protected boolean disableDoubleClick;
    private String chartResourcePath;
    private ChartDataTable data;
    private Map<String, Object> chartOptions;

    /**
     * Static, so setup and page callbacks from every chart view run through this one queue.
     */
    private static final TaskQueueFxExecutor initTasks = new TaskQueueFxExecutor();

    public GoogleChartView(final String chartResourcePath, final ChartDataTable data, final Map<String, Object> chartOptions){
        this.data = data;
        this.chartOptions = chartOptions;
        initialized = false;
        initTasks.addTask(() -> initWebView(chartResourcePath));
    }

    private void initWebView(final String chartResourcePath){
        this.chartResourcePath = chartResourcePath;

        webview = new WebView();

        final EventDispatcher originalDispatcher = webview.getEventDispatcher();
        webview.setEventDispatcher(new MyEventDispatcher(originalDispatcher));

        webview.getEngine().setJavaScriptEnabled(true);
        webengine = webview.getEngine();

        setTopAnchor(webview, 0.0);
        setLeftAnchor(webview, 0.0);
        setBottomAnchor(webview, 0.0);
        setRightAnchor(webview, 0.0);

        // The page is loaded only from here, so the first load waits until layout gives the view a
        // height. Every later height change reloads the page and repeats the injection and
        // drawing.
        webview.heightProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            load();
        });

        getChildren().add(webview);

        webengine.getLoadWorker().stateProperty().addListener(
                (ChangeListener) (observable, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        initTasks.addTask(GoogleChartView.this::onPageLoaded);
                    }
                });
    }

    private void load() {
        webengine.load(getClass().getResource(chartResourcePath).toExternalForm());
    }

    private void onPageLoaded(){
        JSObject window = (JSObject) webengine.executeScript("window");
        final InjectedObjectBase injectedObject = new InjectedObjectBase();
        injectedObject._data = data;

        // Written into the caller's options map before copying, so the chart is drawn at the
        // view's current height.
        chartOptions.put("height", webview.getHeight());
        chartOptions.forEach(injectedObject::addOption);

        // Must come before loadChartLibrary, because the page script reads its data and options
        // from this member.
        window.setMember("InjectedObject", injectedObject);

        webengine.executeScript("loadChartLibrary()");
    }

    private void onChartLibraryLoaded(){
        webengine.executeScript("drawChart()");
        initialized = true;
    }

    private void chartResized(){
        if (initialized)
            initTasks.addTask(GoogleChartView.this::onPageLoaded);
    }

    /**
     * Members are public because the page script calls them through the JavaScript bridge.
     */
    public class InjectedObjectBase {
        ChartDataTable _data;
        JSONObject _optionJson = new JSONObject();

        public String getOptionsJson(){
            return _optionJson.toString();
        }

        public String getDataJson(){
            return _data.toString();
        }

        public void addOption(final String key, final Object value){
            try {
                _optionJson.put(key, value);
            }catch(JSONException e){
                throw new RuntimeException(e);
            }
        }

        public ChartDataTable getData() {
            return _data;
        }

        /**
         * Called from the page once the library is ready; drawing is queued rather than done
         * inside the script callback.
         */
        public void chartLibraryLoaded(){
            initTasks.addTask(GoogleChartView.this::onChartLibraryLoaded);
        }
    }

    public class MyEventDispatcher implements EventDispatcher {
        private final EventDispatcher originalDispatcher;

        public MyEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                // Only double-click mouse events are marked consumed, and only while
                // disableDoubleClick is set. Every event is still handed on to the WebView's own
                // dispatcher.
                if (mouseEvent.getClickCount() == 2 && disableDoubleClick) {
                    mouseEvent.consume();
                }
            }

            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

}
