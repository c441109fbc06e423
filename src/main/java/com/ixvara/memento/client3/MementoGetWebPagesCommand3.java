/*
 * Lists the web pages of one library. The constructor builds a plain MementoLibraryAttrBase with
 * both versions 0, so the POST body carries only lib and the two zero versions, and
 * GetWebPagesResult reads the pages array.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.web.WebPageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetWebPagesCommand3 extends MementoLibraryCommandBase3<MementoGetWebPagesCommand3.GetWebPagesResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public static class GetWebPagesResult extends MementoResultBase3 {
        public List<WebPageModel> pages = new ArrayList<WebPageModel>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // The copy into an ArrayList makes the list resizable, and a successful reply without
            // pages throws JSONException.
            pages = new ArrayList<WebPageModel>(Arrays.asList(new Gson().fromJson(body.getJSONArray("pages").toString(), WebPageModel[].class)));
        }
    }

    public MementoGetWebPagesCommand3(String sessionId, String libUUID) {
        super(sessionId, new MementoLibraryAttrBase(libUUID, 0, 0));
    }

    @Override
    public String getCommandName() {
        return "get_webpages3";
    }

    @Override
    protected GetWebPagesResult createResultInstance() {
        return new GetWebPagesResult();
    }
}
