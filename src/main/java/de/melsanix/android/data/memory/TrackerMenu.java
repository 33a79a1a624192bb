/*
 * Describes one tracker menu entry: either a free activity with a label and sports type, or an
 * entry tied to a SportsEvent whose own type and id take precedence. The two static instances are
 * shared, mutable entries for free running and free biking.
 */
package de.melsanix.android.data.memory;

import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsType;

public class TrackerMenu {

    public static TrackerMenu FreeRunTrackerMenu = new TrackerMenu("FREE RUN:", SportsType.SPORTS_TYPE_RUN);
    public static TrackerMenu FreeBikeTrackerMenu = new TrackerMenu("FREE BIKE:", SportsType.SPORTS_TYPE_BIKE);

    private String menuText;
    private SportsType sportsType;
    private SportsEvent sportsEvent;

    public TrackerMenu(String menuText, SportsType sportsType){
        this.menuText = menuText;
        this.sportsType = sportsType;

    }

    public TrackerMenu(String menuText, int sportsTypeId){
        this.menuText = menuText;
        this.sportsType = SportsType.getBySportsTypeId(sportsTypeId);
    }

    /**
     * Event entries get no menu text, so getMenuText returns null until setMenuText is called.
     * sportsEvent must be non-null here.
     */
    public TrackerMenu(SportsEvent sportsEvent){
        this.sportsType = sportsEvent.sportsType;
        this.sportsEvent = sportsEvent;
    }

    public SportsType getSportsType(){
        // A non-null event type wins over the stored one, so setSportsType has no visible effect
        // on an event entry whose event has a type.
        return (this.sportsEvent!=null && this.sportsEvent.sportsType!=null) ? this.sportsEvent.sportsType : this.sportsType;
    }

    public void setSportsType(SportsType sportsType){
        this.sportsType = sportsType;
    }

    public String getMenuText(){
        return this.menuText;
    }

    public void setMenuText(String s){
        this.menuText = s;
    }

    public boolean isSportsEventMenu(){
        return this.sportsEvent != null;
    }

    public boolean matchesEventType(SportsEvent.EventType eventType){
        // Entries without an event never match any event type.
        return isSportsEventMenu() ? this.sportsEvent.matchesEventType(eventType) : false;
    }

    public int getSportsEventId(){
        // Returns -1 for entries without an event.
        return isSportsEventMenu() ? this.sportsEvent.sportsEventId : -1;
    }
}
