/*
 * Stores the achievement conditions of a sports event, taken from a server JSON array, as rows
 * keyed by a unique condition id. storeChallenge upserts each array element: it reuses the row
 * found by getChallengeAchievementConditionById or creates one, overwrites every field from the
 * JSON, links the sports event and saves. The accessors expose the stored fields.
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challenge_achievement_condition")
public class ChallengeAchievementCondition extends BaseModel {
    private static final String TAG = ChallengeAchievementCondition.class.getSimpleName();

    /**
     * Declared unique, and storeChallenge uses it as the upsert key, so it should stay stable
     * across server updates.
     */
    @Column(name = "condition_id", unique = true)
    private int conditionId;
    @Column(name = "title")
    private String title;
    @Column(name = "description")
    private String description;
    @Column(name = "checkpoint_id")
    private int checkpointId;
    @Column(name = "sort_order")
    private int sortOrder;
    @Column(name = "is_achieved")
    private boolean achieved;
    /**
     * Deleting or re-keying the linked sports event row cascades to its conditions.
     */
    @Column(name = "sports_event", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private SportsEvent sportsEvent;

    public ChallengeAchievementCondition() {}

    public ChallengeAchievementCondition(String title, String description) {
        this.title = title;
        this.description = description;
    }

    /**
     * Returns the saved conditions in array order. Each element gets its own transaction unless
     * the caller already holds one. So if element 3 throws, elements 0 to 2 stay committed when
     * this method owns the transactions, but in a caller's transaction the outcome is the
     * caller's.
     */
    public static List<ChallengeAchievementCondition> storeChallenge(int sportsEventId, JSONArray challengeConditions) throws JSONException {
        List<ChallengeAchievementCondition> conditions = new ArrayList<ChallengeAchievementCondition>();
        for (int i = 0; i < challengeConditions.length(); i++) {
            // Checked on every iteration because each pass opens and closes its own transaction.
            boolean previouslyInTransaction = ActiveAndroid.inTransaction();
            if (!previouslyInTransaction) {
                ActiveAndroid.beginTransaction();
            }
            try {
                JSONObject json = challengeConditions.getJSONObject(i);

                int conditionId = JSONUtil.getInt(json, "condition_id", true, -1);
                // An existing row is updated in place rather than duplicated, which keeps the
                // unique column satisfied.
                ChallengeAchievementCondition condition = getChallengeAchievementConditionById(conditionId);

                if (condition == null) {
                    condition = new ChallengeAchievementCondition();
                    condition.setConditionId(conditionId);
                }

                // The sports event is looked up again for every element, and the same row is
                // attached to each of them.
                condition.setSportsEvent(SportsEvent.getSportsEventById(sportsEventId));
                condition.setTitle(JSONUtil.getString(json, "title", true, "Err"));
                condition.setDescription(JSONUtil.getString(json, "description", true, "Err"));
                condition.setCheckpointId(JSONUtil.getInt(json, "checkpoint_id", true, -1));
                condition.setAchieved(JSONUtil.getBoolean(json, "is_achieved", true, false));
                condition.setSortOrder(JSONUtil.getInt(json, "sort_order", true, -1));

                condition.save();

                conditions.add(condition);

                // Commits only a transaction this method opened. Inside a caller's transaction,
                // the commit is left to the caller.
                if (!previouslyInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }

            } finally {
                if (!previouslyInTransaction) {
                    // Ending without setTransactionSuccessful, as happens when getJSONObject or
                    // save throws, rolls back this element's write.
                    ActiveAndroid.endTransaction();
                }
            }
        }

        return conditions;
    }

    /**
     * executeSingle yields null when no row has this condition_id, and storeChallenge relies on
     * that to decide whether to create a row.
     */
    public static ChallengeAchievementCondition getChallengeAchievementConditionById(int conditionId) {
        return new Select().from(ChallengeAchievementCondition.class).where("condition_id=?", conditionId).executeSingle();
    }

    public int getConditionId() {
        return conditionId;
    }

    public void setConditionId(int conditionId) {
        this.conditionId = conditionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCheckpointId() {
        return checkpointId;
    }

    public void setCheckpointId(int checkpointId) {
        this.checkpointId = checkpointId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SportsEvent getSportsEvent() {
        return sportsEvent;
    }

    public void setSportsEvent(SportsEvent sportsEvent) {
        this.sportsEvent = sportsEvent;
    }

    public void setAchieved(boolean achieved) {
        this.achieved = achieved;
    }

    public boolean isAchieved() {
        return achieved;
    }

    public String getDescription() {
        return description;
    }
}
