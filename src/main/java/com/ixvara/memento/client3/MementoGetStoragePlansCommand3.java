/*
 * Requests 'get_plans3' with no body or extra parameters and reads four plan lists from the reply:
 * regular and annual plans, each for individuals and for teams. StoragePlansResult lets
 * MementoResultBase3 process the body first and returns early on an error. It then parses each
 * list through parsePlans.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.StoragePlanModel3;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetStoragePlansCommand3 extends MementoCommandWithAuthorizeBase<MementoGetStoragePlansCommand3.StoragePlansResult> {

    public MementoGetStoragePlansCommand3(String sessionId) {
        super(sessionId);
    }

    public static class StoragePlansResult extends MementoResultBase3 {
        /**
         * All four lists stay null until a body without an error is parsed.
         */
        private List<StoragePlanModel3> mIndividualPlans;
        private List<StoragePlanModel3> mTeamPlans;
        private List<StoragePlanModel3> mIndividualPlansAnnual;
        private List<StoragePlanModel3> mTeamPlansAnnual;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if(isHaveError()) return;

            Gson gson = new Gson();
            mIndividualPlans = parsePlans(gson, body, "plans");
            mTeamPlans = parsePlans(gson, body, "plans_teams");
            mIndividualPlansAnnual = parsePlans(gson, body, "plans_annual");
            mTeamPlansAnnual = parsePlans(gson, body, "plans_teams_annual");
        }

        /**
         * Each key is required, and a missing one throws JSONException while lists not yet reached
         * stay null. For example, a missing 'plans_annual' leaves both annual lists null after the
         * first two are already set.
         */
        private List<StoragePlanModel3> parsePlans(Gson gson, JSONObject body, String key) throws JSONException {
            return Arrays.asList(gson.fromJson(body.getJSONArray(key).toString(), StoragePlanModel3[].class));
        }

        /**
         * Returns the individual plans read from 'plans'.
         */
        public List<StoragePlanModel3> getPlans() {
            return mIndividualPlans;
        }

        public List<StoragePlanModel3> getTeamPlans() {
            return mTeamPlans;
        }

        public List<StoragePlanModel3> getIndividualPlansAnnual() {
            return mIndividualPlansAnnual;
        }

        public List<StoragePlanModel3> getTeamPlansAnnual() {
            return mTeamPlansAnnual;
        }
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_plans3";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<String, String>();
    }

    @Override
    protected StoragePlansResult createResultInstance() {
        return new StoragePlansResult();
    }
}
