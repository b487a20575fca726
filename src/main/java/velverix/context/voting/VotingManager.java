/*
 * start and stop only log. startVoting shows the triggered campaigns from the rating table and
 * then from the survey table. onAlreadyVoted removes the campaign and then refreshes which rules
 * are active, in that order.
 */
package velverix.context.voting;

import android.content.Context;

import velverix.context.cache.LocalDatabase;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PushDisplayHandler;
import velverix.ruleengine.campaign.CampaignPullTask;
import velverix.ruleengine.campaign.RuleManager;

/**
 * Asks for votes: an event shows the stored rating and survey campaigns it triggers, whose buttons
 * carry the vote, until the campaign is reported as voted.
 */
public class VotingManager {
    private Context context = null;
    private boolean debug = false;

    public VotingManager(Context context) {
        this.context = context;
    }

    public void setDebug(boolean flag) {
        debug = flag;
    }

    public void start() {
        if (debug) {
            CommonUtils.log("Voting manager started");
        }
    }

    public void stop() {
        if (debug) {
            CommonUtils.log("Voting manager stopped");
        }
    }

    public void startVoting(String eventName) {
        PushDisplayHandler display = new PushDisplayHandler();
        // The rows that showTriggered returns are not used here.
        display.showTriggered(context, LocalDatabase.TableName.EAppRatingCmpTbl, eventName);
        display.showTriggered(context, LocalDatabase.TableName.EAppSurveyCmpTbl, eventName);
    }

    public void onAlreadyVoted(String campaignId) {
        // Removal comes before the rule refresh, so the refresh runs without this campaign.
        CampaignPullTask.removeCampaign(context, campaignId);
        RuleManager.updateRulesActive(context);
    }
}
