/*
 * Feeds an expandable list of event-log entries, where each group is a header string and its
 * children are event maps. The children come from a parallel list in which entry i maps header i
 * to that group's events. getGroupView shows the header, and getChildView turns one event map into
 * a styled line of text plus a coloured bar and icon. Styling is chosen in stages: a default bold
 * red " by user" suffix, then any words from DataController's on-status list, then either a chain
 * of keyword checks on eventData when subType is empty or a switch on subType. Within each stage a
 * later match replaces the text, spans and images set by an earlier one, with isContain supplying
 * the whole-word tests.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.EventLog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.R;

/**
 * Group i works only while _listDataChild has an entry at index i whose map contains the key
 * _listDataHeader.get(i). getGroupCount counts headers, not child maps, so a child list shorter
 * than the header list makes getChild and getChildrenCount throw IndexOutOfBoundsException for the
 * extra groups.
 */
public class EventLogListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * May be null: getGroup and getGroupCount test for that, while getChild and getChildrenCount
     * call get on it directly.
     */
    private List<String> _listDataHeader;
    /**
     * One map per group, keyed by that group's header, whose list holds the group's events.
     * getChildView reads each event under the keys eventData, eventUser, subType, type and
     * eventDate, all required. recipientName is optional because it is read only after
     * containsKey. The empty list created here is replaced by the constructor.
     */
    private ArrayList<Map<String, ArrayList<Map<String, Object>>>> _listDataChild = new ArrayList<>();
    /**
     * Held as a field but rebuilt in every getChildView call before it reaches setText, so text or
     * spans from one row never carry into the next.
     */
    private SpannableStringBuilder _eventStringBuilder;
    /**
     * Set when an on-status word matches, so the keyword checks of the empty-subType branch are
     * skipped for that row. It is reset at the start of every row.
     */
    Boolean foundType = false;

    /**
     * Keeps the caller's list objects themselves rather than copies, so the caller must keep
     * header i and child map i at the same index for as long as the adapter is in use.
     */
    public EventLogListAdapter(Context context, ArrayList<String> listDataHeader,
                               ArrayList<Map<String, ArrayList<Map<String, Object>>>> listChildData) {

        this._context = context;
        this._listDataHeader = new ArrayList<String>();
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    /**
     * Resolves one event in three lookups: the group's map by index, the list in that map under
     * the group's own header, then the event by child index.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This throws if the group's map has no entry for its own header, because get returns null
        // and then get(childPosition) is called on it.
        return  _listDataChild.get(groupPosition).get(_listDataHeader.get(groupPosition)).get(childPosition);

    }

    /**
     * Ids are plain child positions, unique only within one group and not tied to an event, which
     * matches hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Fills one event row. The final text is whatever _eventStringBuilder holds after the default,
     * the on-status loop and then either the keyword chain or the subType switch. Each rule that
     * matches assigns a fresh builder and new images, so the last matching rule decides what the
     * row shows. The date text is set separately from eventDate.
     */
    @SuppressLint("ResourceType")
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // The cast requires each event to be a HashMap; any other Map implementation throws
        // ClassCastException here.
        Map<String,Object> childText = (HashMap<String,Object>) getChild(groupPosition, childPosition);
                LayoutInflater inflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled rows have the bar and icon backgrounds of the last event they showed cleared
        // below, so an event that matches no rule shows none, as a new row does.
        if (convertView == null) {
            // Inflated without a parent, so the layout params declared on the row's root are not
            // applied from a parent; only a fresh row is inflated, and a recycled one is restyled
            // in place.
            convertView = inflater.inflate(R.layout.list_item_event, null);
        }

                // The row layout must contain all four ids. A missing one leaves a null reference,
                // and the setBackground calls just below then throw NullPointerException.
                TextView txtEvent = (TextView) convertView.findViewById(R.id.txtEvent);
                TextView txtDate = (TextView) convertView.findViewById(R.id.txtDateTime);
                ImageView imgBar = (ImageView) convertView.findViewById(R.id.event_log_bar);
                ImageView imgIcon=(ImageView) convertView.findViewById(R.id.event_log_icon);
                imgBar.setBackground(null);
                imgIcon.setBackground(null);
                // The reset is needed because the field outlives the call. A true left behind by
                // the previous row would make this row skip the whole keyword chain even when none
                // of its own on-status words match.
                foundType = false;

                // Every key read here must be present with a non-null value. A missing key makes
                // toString throw NullPointerException and the row cannot be built.
                String eventWhatString=childText.get("eventData").toString();
                String eventUserString=childText.get("eventUser").toString();
                String byString = " by " + childText.get("eventUser").toString();
                // Example: eventData "Zone 1 Armed" and eventUser "user1" give "Zone 1 Armed by
                // user1", 21 characters. byString " by user1" is 9 characters, so every suffix
                // span in this method runs from 12 to 21 and covers exactly " by user1".
                eventWhatString=childText.get("eventData").toString()+byString;

                // subType selects between the keyword chain and the switch. type matters only in
                // the Armed and Disarmed cases, where the exact value "Input" selects the input
                // colours and images.
                String subTypeString = childText.get("subType").toString();
                String typeString = childText.get("type").toString();

                // Both lists are fetched from the DataController instance on every row rather than
                // cached, so a change to them affects any row drawn afterwards.
                ArrayList<String> offStatusList = DataController.getInstance(_context).offStatus;
                ArrayList<String> onStatusList = DataController.getInstance(_context).onStatus;

                    // Default for every row: when no later rule matches, the row keeps this text
                    // with the " by user" suffix bold and red, and, because of the clearing above,
                    // shows no bar or icon.
                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                    _eventStringBuilder.setSpan(
                        new StyleSpan(Typeface.BOLD),             // Span to add
                        eventWhatString.length() - byString.length(),
                        eventWhatString.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later

                    // Unlike every later rule, this colour is the fixed Color.RED and not a colour
                    // resource.
                    _eventStringBuilder.setSpan(
                        new ForegroundColorSpan(Color.RED),
                        eventWhatString.length()- byString.length(), // Start
                        eventWhatString.length(), // end
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    // The on-status list is checked first and applies whatever the subType is.
                    // Each matching word rebuilds the builder with the armed colour and sets the
                    // row's foundType flag.
                    for(int i=0;i<onStatusList.size();i++){
                        String str = onStatusList.get(i);
                        // Only eventData is tested, never the appended " by user" text, so a user
                        // name that equals a status word cannot trigger a match. The test is
                        // case-sensitive and whole-word.
                        if(isContain(childText.get("eventData").toString(),str)){
                            // Starting a new builder rather than adding spans to the default one
                            // drops the default red span. The suffix therefore ends with a single
                            // colour span instead of two overlapping ones. Several matching words
                            // rebuild the same result.
                            _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                            _eventStringBuilder.setSpan(
                                new StyleSpan(Typeface.BOLD),             // Span to add
                                eventWhatString.length() - byString.length(),
                                eventWhatString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                            // The colour is resolved from the row's resources on each match. The
                            // same pattern is used by every coloured rule below.
                            _eventStringBuilder.setSpan(
                                new ForegroundColorSpan(convertView.getResources().getColor(R.color.armed_event_log_colour)),
                                eventWhatString.length()- byString.length(), // Start
                                eventWhatString.length(), // end
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                            foundType = true;
                            imgBar.setBackgroundResource(R.drawable.curved_armed);
                            imgIcon.setBackgroundResource(R.drawable.arm_icon);
                        }
                    }
                    // An empty subType, as parsed from the server's reply, takes the keyword
                    // checks. The null test comes second, so it cannot prevent the toString()
                    // throw on a null subType above.
                    if("".equals(subTypeString)||subTypeString==null){
                        // When an on-status word matched, this whole chain is skipped, so the
                        // armed text and images from the loop stand. Otherwise each check below
                        // runs in turn, and a later match overwrites an earlier one.
                        if(!foundType){
                            // Off-status matches apply the disarmed colour and images but do not
                            // set foundType. All the checks below still run, so a later match such
                            // as "Armed" replaces this styling.
                            for(int i=0;i<offStatusList.size();i++) {
                                String str = offStatusList.get(i);
                                if (isContain(childText.get("eventData").toString(), str)) {
                                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                    _eventStringBuilder.setSpan(
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        eventWhatString.length() - byString.length(),
                                        eventWhatString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.disarmed_event_log_colour)),
                                        eventWhatString.length() - byString.length(), // Start
                                        eventWhatString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                    imgBar.setBackgroundResource(R.drawable.curved_disarmed);
                                    imgIcon.setBackgroundResource(R.drawable.disarm_icon);
                                }
                            }

                            // Both spellings are tested because \b needs a boundary between a word
                            // character and a non-word one. In "AllArmed" there is none between
                            // "All" and "Armed", so "Armed" alone would not match it. The test is
                            // case-sensitive, so "Disarmed" does not match "Armed" either.
                            if (isContain(childText.get("eventData").toString(), "Armed")||isContain(childText.get("eventData").toString(), "AllArmed")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                _eventStringBuilder.setSpan(
                                    new StyleSpan(Typeface.BOLD),             // Span to add
                                    eventWhatString.length() - byString.length(),
                                    eventWhatString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                    new ForegroundColorSpan(convertView.getResources().getColor(R.color.armed_event_log_colour)),
                                    eventWhatString.length() - byString.length(), // Start
                                    eventWhatString.length(), // end
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                imgBar.setBackgroundResource(R.drawable.curved_armed);
                                imgIcon.setBackgroundResource(R.drawable.arm_icon);
                            }

                            // Placed after the Armed check, so eventData holding both words, for
                            // example "Armed then Disarmed", ends with the disarmed colour and
                            // images.
                            if (isContain(childText.get("eventData").toString(), "Disarmed")||isContain(childText.get("eventData").toString(), "AllDisarmed")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                _eventStringBuilder.setSpan(
                                    new StyleSpan(Typeface.BOLD),             // Span to add
                                    eventWhatString.length() - byString.length(),
                                    eventWhatString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                    new ForegroundColorSpan(convertView.getResources().getColor(R.color.disarmed_event_log_colour)),
                                    eventWhatString.length() - byString.length(), // Start
                                    eventWhatString.length(), // end
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );

                                imgBar.setBackgroundResource(R.drawable.curved_disarmed);
                                imgIcon.setBackgroundResource(R.drawable.disarm_icon);

                            }

                            // Only the capitalised word matches here; a lower-case "pulsed" in
                            // eventData gets no pulsed styling from this chain.
                            if (isContain(childText.get("eventData").toString(), "Pulsed")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                _eventStringBuilder.setSpan(
                                    new StyleSpan(Typeface.BOLD),             // Span to add
                                    eventWhatString.length() - byString.length(),
                                    eventWhatString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                    new ForegroundColorSpan(convertView.getResources().getColor(R.color.pulsed_event_log_colour)),
                                    eventWhatString.length() - byString.length(), // Start
                                    eventWhatString.length(), // end
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );

                                imgBar.setBackgroundResource(R.drawable.curved_pulsed);
                                imgIcon.setBackgroundResource(R.drawable.pulse_icon);

                            }
                            // From this rule on, the user name comes first and only it is styled.
                            // Example: eventUser "user1" and eventData "invited guest" give "user1
                            // invited guest", with bold and colour on 0 to 5, the name only.
                            if (isContain(childText.get("eventData").toString(), "invited")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventUserString+" "+childText.get("eventData").toString());
                                _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.invited_event_log_colour)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                imgBar.setBackgroundResource(R.drawable.curved_invited);
                                imgIcon.setBackgroundResource(R.drawable.invite_icon);
                            }

                            // Online and Offline rows show eventData alone, without the " by user"
                            // suffix and with no spans at all.
                            if (isContain(childText.get("eventData").toString(), "Online")) {
                                _eventStringBuilder = new SpannableStringBuilder(childText.get("eventData").toString());
                                imgBar.setBackgroundResource(R.drawable.curved_online);
                                imgIcon.setBackgroundResource(R.drawable.online_icon);
                            }

                            // Tested after Online, so eventData holding both words ends with the
                            // offline images.
                            if (isContain(childText.get("eventData").toString(), "Offline")) {
                                _eventStringBuilder = new SpannableStringBuilder(childText.get("eventData").toString());
                                imgBar.setBackgroundResource(R.drawable.curved_offline);
                                imgIcon.setBackgroundResource(R.drawable.offline_icon);
                            }

                            // The shown text ignores the rest of eventData: whatever surrounds the
                            // word, the row reads the user name followed by " accepted invite".
                            if (isContain(childText.get("eventData").toString(), "accepted")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventUserString+" accepted invite");
                                _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.accepted_event_log_colour)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                imgBar.setBackgroundResource(R.drawable.curved_accepted);
                                imgIcon.setBackgroundResource(R.drawable.accepted_icon);
                            }
                            // The match is a whole lower-case word, so "left" inside a longer word
                            // such as "leftover" does not match, because no boundary follows the
                            // "t".
                            if (isContain(childText.get("eventData").toString(), "left")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventUserString+" left");
                                _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.left_event_log_colour)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                imgBar.setBackgroundResource(R.drawable.curved_left);
                                imgIcon.setBackgroundResource(R.drawable.leave_icon);
                            }

                            // added and removed come last in the chain, so they override any
                            // earlier match in the same text. For example, "Armed" and "added"
                            // together end with the added colour and images.
                            if (isContain(childText.get("eventData").toString(), "added")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventUserString+" "+childText.get("eventData").toString());
                                _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.added_event_log_colour_new)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                imgBar.setBackgroundResource(R.drawable.curved_added_new);
                                imgIcon.setBackgroundResource(R.drawable.new_user_con);
                            }

                            // Last check of the chain: if eventData also holds "added", the
                            // removed text, colour and images replace the added ones.
                            if (isContain(childText.get("eventData").toString(), "removed")) {
                                _eventStringBuilder = new SpannableStringBuilder(eventUserString+" "+childText.get("eventData").toString());
                                _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.removed_event_log_colour_new)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                imgBar.setBackgroundResource(R.drawable.curved_removed_new);
                                imgIcon.setBackgroundResource(R.drawable.removed_icon);
                            }

                        }
                    }else{
                        if(subTypeString!=null ){
                            // The string switch is case-sensitive, which is why pulsed and
                            // override each have two spellings. A subType with no case, such as
                            // "Online" with a capital, changes nothing, and the row keeps the
                            // default red suffix or the on-status styling set above. A subType
                            // that does match replaces any on-status styling.
                            switch (subTypeString){

                                case "pulsed":
                                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                    _eventStringBuilder.setSpan(
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        eventWhatString.length() - byString.length(),
                                        eventWhatString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.pulsed_event_log_colour)),
                                        eventWhatString.length() - byString.length(), // Start
                                        eventWhatString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );

                                    imgBar.setBackgroundResource(R.drawable.curved_pulsed);
                                    imgIcon.setBackgroundResource(R.drawable.pulse_icon);
                                    foundType = true;
                                    break;

                                case "Pulsed":
                                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                    _eventStringBuilder.setSpan(
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        eventWhatString.length() - byString.length(),
                                        eventWhatString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.pulsed_event_log_colour)),
                                        eventWhatString.length()- byString.length(), // Start
                                        eventWhatString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );

                                    imgBar.setBackgroundResource(R.drawable.curved_pulsed);
                                    imgIcon.setBackgroundResource(R.drawable.pulse_icon);
                                    foundType = true;
                                    break;

                                case "Armed":
                                    // Only the exact type "Input" selects the input armed colour
                                    // and images; any other type, including another
                                    // capitalisation, gets the normal armed look.
                                    if (typeString.equals("Input")) {
                                        _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                        _eventStringBuilder.setSpan(
                                            new StyleSpan(Typeface.BOLD),             // Span to add
                                            eventWhatString.length() - byString.length(),
                                            eventWhatString.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                        _eventStringBuilder.setSpan(
                                            new ForegroundColorSpan(convertView.getResources().getColor(R.color.input_arm_event_log_colour)),
                                            eventWhatString.length() - byString.length(), // Start
                                            eventWhatString.length(), // end
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );

                                        imgBar.setBackgroundResource(R.drawable.curved_input_armed);
                                        imgIcon.setBackgroundResource(R.drawable.input_arm);
                                    }else {
                                        _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                        _eventStringBuilder.setSpan(
                                            new StyleSpan(Typeface.BOLD),             // Span to add
                                            eventWhatString.length() - byString.length(),
                                            eventWhatString.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                        _eventStringBuilder.setSpan(
                                            new ForegroundColorSpan(convertView.getResources().getColor(R.color.armed_event_log_colour)),
                                            eventWhatString.length() - byString.length(), // Start
                                            eventWhatString.length(), // end
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );
                                        imgBar.setBackgroundResource(R.drawable.curved_armed);
                                        imgIcon.setBackgroundResource(R.drawable.arm_icon);
                                    }
                                    foundType = true;
                                    break;

                                case "Disarmed":
                                    // As with Armed, the exact type "Input" selects the input
                                    // disarm colour and images, and every other type gets the
                                    // normal disarmed ones.
                                    if (typeString.equals("Input")) {
                                        _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                        _eventStringBuilder.setSpan(
                                            new StyleSpan(Typeface.BOLD),             // Span to add
                                            eventWhatString.length() - byString.length(),
                                            eventWhatString.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                        _eventStringBuilder.setSpan(
                                            new ForegroundColorSpan(convertView.getResources().getColor(R.color.input_disarm_event_log_colour)),
                                            eventWhatString.length() - byString.length(), // Start
                                            eventWhatString.length(), // end
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );
                                        imgBar.setBackgroundResource(R.drawable.curved_input_disarm);
                                        imgIcon.setBackgroundResource(R.drawable.input_disarm);
                                    } else {
                                        _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                        _eventStringBuilder.setSpan(
                                            new StyleSpan(Typeface.BOLD),             // Span to add
                                            eventWhatString.length() - byString.length(),
                                            eventWhatString.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                        _eventStringBuilder.setSpan(
                                            new ForegroundColorSpan(convertView.getResources().getColor(R.color.disarmed_event_log_colour)),
                                            eventWhatString.length() - byString.length(), // Start
                                            eventWhatString.length(), // end
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );
                                        imgBar.setBackgroundResource(R.drawable.curved_disarmed);
                                        imgIcon.setBackgroundResource(R.drawable.disarm_icon);
                                    }
                                    foundType = true;
                                    break;

                                // In this switch the look comes from subType alone, and eventData
                                // is never searched. The left and accepted cases also drop
                                // eventData from the shown text and use fixed words after the user
                                // name.
                                case "left":
                                    _eventStringBuilder = new SpannableStringBuilder(eventUserString+" left");
                                    _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.left_event_log_colour)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                    imgBar.setBackgroundResource(R.drawable.curved_left);
                                    imgIcon.setBackgroundResource(R.drawable.leave_icon);
                                    foundType = true;
                                    break;

                                case "accepted":
                                    _eventStringBuilder = new SpannableStringBuilder(eventUserString+" accepted invite");
                                    _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.accepted_event_log_colour)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                    imgBar.setBackgroundResource(R.drawable.curved_accepted);
                                    imgIcon.setBackgroundResource(R.drawable.accepted_icon);
                                    foundType = true;
                                    break;

                                case "invited":
                                    // invited, added and removed put the user name before
                                    // eventData and colour only the name. Example: eventUser
                                    // "user1" gives spans from 0 to 5.
                                    _eventStringBuilder = new SpannableStringBuilder(eventUserString +" " +childText.get("eventData").toString());
                                    _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.invited_event_log_colour)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                    imgBar.setBackgroundResource(R.drawable.curved_invited);
                                    imgIcon.setBackgroundResource(R.drawable.invite_icon);
                                    foundType = true;
                                    break;

                                case "added":
                                    _eventStringBuilder = new SpannableStringBuilder(eventUserString +" " +childText.get("eventData").toString());
                                    _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.added_event_log_colour_new)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                    imgBar.setBackgroundResource(R.drawable.curved_added_new);
                                    imgIcon.setBackgroundResource(R.drawable.new_user_con);
                                    foundType = true;
                                    break;

                                case "removed":
                                    _eventStringBuilder = new SpannableStringBuilder(eventUserString +" " +childText.get("eventData").toString());
                                    _eventStringBuilder.setSpan(//Bolden the text
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        0,
                                        eventUserString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.removed_event_log_colour_new)),
                                        0, // Start
                                        eventUserString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                    imgBar.setBackgroundResource(R.drawable.curved_removed_new);
                                    imgIcon.setBackgroundResource(R.drawable.removed_icon);
                                    foundType = true;
                                    break;

                                case "online":
                                    // online and offline show eventData alone, with no user suffix
                                    // and no span, the same as the keyword chain does for Online
                                    // and Offline.
                                    _eventStringBuilder = new SpannableStringBuilder(childText.get("eventData").toString());
                                    imgBar.setBackgroundResource(R.drawable.curved_online);
                                    imgIcon.setBackgroundResource(R.drawable.online_icon);
                                    foundType = true;
                                    break;

                                case "offline":
                                    _eventStringBuilder = new SpannableStringBuilder(childText.get("eventData").toString());
                                    imgBar.setBackgroundResource(R.drawable.curved_offline);
                                    imgIcon.setBackgroundResource(R.drawable.offline_icon);
                                    foundType = true;
                                    break;

                                case "override":
                                    // override uses the default suffix layout, with its own colour
                                    // and images on the " by user" part.
                                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                    _eventStringBuilder.setSpan(
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        eventWhatString.length() - byString.length(),
                                        eventWhatString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.override_event_log_colour)),
                                        eventWhatString.length() - byString.length(), // Start
                                        eventWhatString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );

                                    imgBar.setBackgroundResource(R.drawable.curved_override);
                                    imgIcon.setBackgroundResource(R.drawable.eventscancel);
                                    foundType = true;
                                    break;

                                case "Override":
                                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                    _eventStringBuilder.setSpan(
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        eventWhatString.length() - byString.length(),
                                        eventWhatString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.override_event_log_colour)),
                                        eventWhatString.length() - byString.length(), // Start
                                        eventWhatString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );

                                    imgBar.setBackgroundResource(R.drawable.curved_override);
                                    imgIcon.setBackgroundResource(R.drawable.eventscancel);
                                    foundType = true;
                                    break;

                                case "OperationMode":
                                    // OperationMode also styles only the " by user" suffix, with
                                    // its own colour and images.
                                    _eventStringBuilder = new SpannableStringBuilder(eventWhatString);
                                    _eventStringBuilder.setSpan(
                                        new StyleSpan(Typeface.BOLD),             // Span to add
                                        eventWhatString.length() - byString.length(),
                                        eventWhatString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);         // Do not extend the span when text add later
                                    _eventStringBuilder.setSpan(
                                        new ForegroundColorSpan(convertView.getResources().getColor(R.color.operationmode_event_log_colour)),
                                        eventWhatString.length() - byString.length(), // Start
                                        eventWhatString.length(), // end
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );

                                    imgBar.setBackgroundResource(R.drawable.curved_operationmode);
                                    imgIcon.setBackgroundResource(R.drawable.operationmode);
                                    foundType = true;
                                    break;

                            }

                        }
                    }

                if(childText.containsKey("recipientName")) {
                    if (!childText.get("recipientName").toString().equalsIgnoreCase("unknown")) {
                        if (!childText.get("eventData").toString().contains("invited")) {
                            if (!childText.get("eventData").toString().contains("Online")) {
                                if (!childText.get("eventData").toString().contains("Offline")) {

                                } else {
                                }
                            } else {
                            }
                        } else {
                        }
                    } else {
                    }
                } else {
                }

                // The default builder is always assigned before any rule, so the text set here is
                // never left unassigned. It is whatever the last matching rule built.
                txtEvent.setText(_eventStringBuilder);
                // eventDate is shown as its toString value without formatting. A missing key
                // throws NullPointerException, as with the other required keys.
                txtDate.setText(childText.get("eventDate").toString());

        return convertView;
    }

    // Strips the start/end markers from every regex match and shows the inner text in bold
    public SpannableStringBuilder makeSpannable(String msg, String s_regex, String s_start, String s_end){
        StringBuffer stringBuffer = new StringBuffer();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Pattern pattern = Pattern.compile(s_regex);
        Matcher matcher = pattern.matcher(msg);
        while(matcher.find()) {
            // The buffer is cleared for every match, so appendReplacement only adds the text since
            // the last match plus this replacement. That chunk is appended to sb, and the bold
            // span covers its last innerText.length() characters.
            stringBuffer.setLength(0);
            String innerText;
            String match = matcher.group();
            // Assumes each match begins with s_start and ends with s_end. A match shorter than the
            // two markers together makes substring throw StringIndexOutOfBoundsException.
            innerText = match.substring(s_start.length(), match.length() - s_end.length());
            // quoteReplacement keeps any $ or \ in innerText literal; unquoted, they would be read
            // as group references or escapes by appendReplacement.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(innerText));
            sb.append(stringBuffer.toString());
            int colEnd = sb.length();
            int start = colEnd - innerText.length();
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, colEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        stringBuffer.setLength(0);
        // appendTail adds the text after the last match, or the whole msg when nothing matched. A
        // msg with no markers therefore comes back unchanged and unstyled.
        matcher.appendTail(stringBuffer);
        sb.append(stringBuffer.toString());
        return sb;
    }

    // Whole-word match of subItem inside source
    private static boolean isContain(String source, String subItem){
        // subItem is inserted into the pattern as is, so a status word containing regex characters
        // such as a dot or brackets is read as regex, and an invalid one throws
        // PatternSyntaxException. A new Pattern is compiled on every call, once per word per row.
        String pattern = "\\b"+subItem+"\\b";
        Pattern p=Pattern.compile(pattern);
        Matcher m=p.matcher(source);
        return m.find();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same lookup as getChild, so valid child positions run from zero to this size
        // minus one. A group whose map lacks its own header throws NullPointerException here as
        // well.
        return  _listDataChild.get(groupPosition).get(_listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // With a null header list this returns the string "Test", but getGroupCount then reports
        // zero groups.
        if(_listDataHeader != null) {
            return this._listDataHeader.get(groupPosition);
        }
        return "Test";
    }

    @Override
    public int getGroupCount() {
        if(_listDataHeader != null){
            return this._listDataHeader.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, consistent with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        // Only a fresh header row is inflated; a recycled one just has its text replaced with the
        // header for this position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_event_log, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Child and group ids here are positions, which do not follow an item when the lists
        // change, so they are reported as not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every event row reports itself selectable, so the expandable list can deliver clicks on
        // children.
        return true;
    }
}
