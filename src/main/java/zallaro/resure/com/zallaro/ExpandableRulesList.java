/*
 * Drives an expandable list of pin rules in which each group is a pin from allPins, labelled as an
 * input or an output by its position against numInputs. getChildView reads the rule's inputType,
 * inputRule, active and comma-separated outputs values, colours the buttons to match and registers
 * the adapter as their click listener. onClick finds the tapped child and builds it again, so the
 * button fields, ruleOpen and DataController's current rule point at that group, then it
 * dispatches on the tapped view's string tag. Each handler writes its change into the current rule
 * and puts that rule back into DataController's rules under allPins[ruleOpen]. A small simulator
 * in inputColours shows the arm or disarm image that a toggled input would produce under the
 * chosen type and rule.
 */
package zallaro.resure.com.zallaro;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zallaro.resure.com.zallaro.Data.DataController;

/**
 * Adapter for the rules screen: one group per pin in allPins, each with exactly one child holding
 * that pin's rule editor. The edit and simulator buttons are fields that point at the child view
 * built most recently, so a click first binds them again to the tapped child's own view and group.
 */
public class ExpandableRulesList extends BaseExpandableListAdapter implements View.OnClickListener{

  private String[] inputPins = {"21", "20", "16", "12", "4", "3", "2", "1"};
  /**
   * Pin names in group order; the constructor replaces this default with its own argument, and
   * every rule lookup uses allPins[group] as the key.
   */
  private String[] allPins = {"21", "20", "16", "12", "4", "3", "2", "1", "5", "6", "13", "19"};
  /**
   * Simulated input level for inputColours, where 1 means the input is shown on and 0 off;
   * resetSimulator sets it back to 0.
   */
  private int inputState = 0;
  /**
   * Simulated output level shown by the arm and disarm images; flip toggles it, so its value
   * carries from one input press to the next until a reset or a type or rule change clears it.
   */
  private Boolean outputState = false;
  /**
   * Output pin names chosen in the rule of the child built last; getChildView refills it from the
   * rule's outputs string and OutputSelected joins it back with commas.
   */
  public ArrayList<String> outputsSelected = new ArrayList<>();
  /**
   * These fields are reassigned on every getChildView, so they hold the tapped group's views only
   * after onClick has built that child again.
   */
  private Button triggeredBttn;
  private Button resetBtn;
  private Button triggeredAndResetBttn;
  private Button matchBttn;
  private Button opposeBttn;
  private Button Output1Bttn;
  private Button Output2Bttn;
  private Button Output3Bttn;
  private Button Output4Bttn;
  /**
   * The simulator's output display: armed_sel is shown when outputState is true and disarmed_sel
   * when it is false; neither button gets a click listener.
   */
  private Button armButton;
  private Button disarmButton;
  private Button flipBttn;
  /**
   * The simulator's input image; tapping it (tag "input") toggles inputState through inputColours.
   */
  private ImageView inputButton;
  private Switch activeSwitch;
  /**
   * Set by getChildView to mirror inputRule values 0, 1 and 2 respectively.
   */
  private Boolean Match;
  private Boolean Oppose;
  private Boolean Flip;
  /**
   * Values of the bound rule: inputType 0, 1 and 2 light the triggered, triggered-and-reset and
   * reset buttons; inputRule 0, 1 and 2 light match, oppose and flip; active 1 checks the switch
   * and 0 clears it.
   */
  private int inputType;
  private int inputRule;
  private int active;
  /**
   * The list calls getChildView for whatever group it draws, which moves this index too, so
   * onClick builds the tapped child first to point it at the right group.
   */
  private int ruleOpen;
  /**
   * The constructor also sets this map as DataController's rules; each value is a map holding one
   * rule's fields.
   */
  Map<String, Object> _rules = new HashMap<>();
  /**
   * Last values written by the handlers: InputType and InputRule copy the clicked type and rule,
   * and State holds the new active value from Active.
   */
  int InputType;
  int InputRule;
  int State;
  /**
   * Count of leading groups that are inputs; groups from numInputs on are outputs, numbered from 1
   * in getGroup and in the output instructions.
   */
  private int numInputs;


  /**
   * Only set for output children, where it names the output being edited.
   */
  private TextView outputRuleInstructions;

  private Context _context;

  /**
   * Takes the rules map keyed by pin name, the group order and how many leading pins are inputs.
   * Putting rules into DataController here is what lets getChildView and the handlers reach the
   * same rule maps through the singleton.
   */
  public ExpandableRulesList(Context context, Map<String, Object> rules, String[] allPins, int numInputs){
    _context = context;
    DataController.getInstance(context).rules = rules;
    _rules = rules;
    this.allPins = allPins;
    this.numInputs = numInputs;

  }

  /**
   * One group per entry in allPins, so the default twelve pins give twelve groups.
   */
  @Override
  public int getGroupCount() {

    return allPins.length;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return 1;
  }

  /**
   * The label comes from the position alone. With numInputs 8, position 9 gives "Output 2" (9 − 8
   * + 1); on the deviceType != "V" branch, position 2 gives "Input 3" and position 5 gives "Input
   * 6 (Virtual)", while on the other branch every input is marked Virtual.
   */
  @Override
  public Object getGroup(int groupPosition) {
    if(groupPosition < numInputs){ //Inputs
      if(DataController.getInstance(_context).deviceType != "V"){
        if(groupPosition < 4){
          return "Input " + (groupPosition + 1);
        } else {
          return "Input " + (groupPosition + 1) + " (Virtual)";
        }
      }else{
        return "Input " + (groupPosition + 1) + " (Virtual)";
      }

    } else { //Outputs
      return "Output " + ((groupPosition - numInputs) + 1);
    }
  }

  /**
   * The child has no data object of its own; its content comes from the rule map, so its index is
   * returned.
   */
  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  /**
   * Ids are bare positions, not tied to a rule, so they are reported as unstable.
   */
  @Override
  public boolean hasStableIds() {
    return false;
  }

  /**
   * All group rows share the group_rule layout, so any convertView is filled again as it comes.
   */
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    String group = (String) getGroup(groupPosition);

    if (convertView == null) {
      LayoutInflater infalInflater = (LayoutInflater) this._context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.group_rule, null);
    }

    TextView lblListHeader = (TextView) convertView
        .findViewById(R.id.lblListHeader);
    lblListHeader.setText(group);
    TextView saveTxt = (TextView) convertView.findViewById(R.id.saveLbl);

    // The save label shows only on an expanded group, whose editor is open.
    if(isExpanded){
      saveTxt.setVisibility(View.VISIBLE);
    }else{
      saveTxt.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * Builds or refreshes the editor for one group and binds the button fields to it. Positions 0 to
   * 7 get the input layout with type, rule, output, active and simulator controls; later positions
   * get the output layout with only the four output buttons. onClick also calls this with the
   * tapped child, which resets the child's colours from the stored rule before the edit is
   * applied.
   */
  @Override
  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

    // Looks up the rule for this group's pin and stores it as the current rule in DataController.
    // All later click handlers write into this shared map, so onClick builds the tapped child again
    // (passing its own view back as convertView) before it edits.
    DataController.getInstance(_context).rule = (Map) DataController.getInstance(_context).rules.get(allPins[groupPosition]);
    // The values shown are read from _rules, the map the constructor also set as DataController's
    // rules.
    Map _rule = (Map) _rules.get(allPins[groupPosition]);
    // Records which group is being edited; the click handlers use it as the index into allPins.
    ruleOpen = groupPosition;

    View rootview;
    // Only this group's own child view is used again; any other convertView has another layout or
    // another group's buttons.
    boolean ownView = convertView != null && Integer.valueOf(groupPosition).equals(convertView.getTag());

    // The editor is chosen by the fixed bound 7, not by numInputs, so with the default twelve pins
    // groups 8 to 11 get the output editor.
    if (groupPosition <= 7) {

      LayoutInflater infalInflater = (LayoutInflater) this._context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rootview = ownView ? convertView : infalInflater.inflate(R.layout.list_item_rule, null);
      triggeredBttn = (Button) rootview.findViewById(R.id.triggered_bttn);
      triggeredAndResetBttn = (Button) rootview.findViewById(R.id.trigger_and_reset_bttn);
      resetBtn = (Button) rootview.findViewById(R.id.reset_bttn);
      matchBttn = (Button) rootview.findViewById(R.id.match_bttn);
      opposeBttn = (Button) rootview.findViewById(R.id.oppose_bttn);
      flipBttn = (Button) rootview.findViewById(R.id.flip_Bttn);
      Output1Bttn = (Button) rootview.findViewById(R.id.output1);
      Output2Bttn = (Button) rootview.findViewById(R.id.output2);
      Output3Bttn = (Button) rootview.findViewById(R.id.output3);
      Output4Bttn = (Button) rootview.findViewById(R.id.output4);
      inputButton = (ImageView) rootview.findViewById(R.id.input_bttn);
      armButton = (Button) rootview.findViewById(R.id.arm_bttn);
      disarmButton = (Button) rootview.findViewById(R.id.disarm_bttn);
      activeSwitch = (Switch) rootview.findViewById(R.id.activeSwitch);

      //SET BACKGROUND SELECTED

      //Rule input type
      inputRule = Integer.valueOf(_rule.get("inputRule").toString());
      // Each input rule must hold inputRule, inputType and active values whose text parses as an
      // int; a missing key gives a NullPointerException and other text a NumberFormatException.
      inputType = Integer.valueOf(_rule.get("inputType").toString());
      active = Integer.valueOf(_rule.get("active").toString());

      outputsSelected.clear();
      // An empty outputs string skips the split, which on "" would add one empty entry; "5,13"
      // selects the Output1 and Output3 buttons.
      if (!_rule.get("outputs").toString().isEmpty()) {
        String[] outputs = _rule.get("outputs").toString().split(",");
        for (String output : outputs) {
          outputsSelected.add(output);
        }
      }

      // Exactly one type button turns green; a value outside 0 to 2 leaves the colours as the new
      // layout or the reused view had them.
      if (inputType == 0) {
        triggeredBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        triggeredAndResetBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        resetBtn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      } else if(inputType == 1) {
        triggeredAndResetBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        triggeredBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        resetBtn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      } else if(inputType == 2) {
        resetBtn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        triggeredBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        triggeredAndResetBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }

      //RULE INPUT
      if(inputRule == 0){
        // Same scheme for the rule buttons, with the three flags set to match; an inputRule
        // outside 0 to 2 leaves colours and flags unchanged.
        matchBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        Match = true;
        Oppose = false;
        Flip = false;
        opposeBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        flipBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));

      }else if(inputRule == 1){
        matchBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        opposeBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        Match = false;
        Oppose = true;
        Flip = false;
        flipBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }else if(inputRule == 2){
        matchBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        opposeBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        flipBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        Match = false;
        Oppose = false;
        Flip = true;
      }


      // Each output button stands for a fixed pin name: Output1 is "5", Output2 "6", Output3 "13"
      // and Output4 "19", the last four default pins.
      if(outputsSelected.contains("5")){
        Output1Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output1Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }
      if(outputsSelected.contains("6")){
        Output2Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output2Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }
      if(outputsSelected.contains("13")){
        Output3Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output3Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }
      if(outputsSelected.contains("19")){
        Output4Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output4Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }

      // An active value other than 0 or 1 leaves the switch as it was.
      if(active == 0){
        activeSwitch.setChecked(false);
      }else if( active == 1){
        activeSwitch.setChecked(true);
      }

      // Every listener is this adapter; onClick tells the controls apart by their tag strings,
      // such as "match" or "output3".
      triggeredBttn.setOnClickListener(this);
      triggeredAndResetBttn.setOnClickListener(this);
      resetBtn.setOnClickListener(this);
      matchBttn.setOnClickListener(this);
      opposeBttn.setOnClickListener(this);
      flipBttn.setOnClickListener(this);
      Output1Bttn.setOnClickListener(this);
      Output2Bttn.setOnClickListener(this);
      Output3Bttn.setOnClickListener(this);
      Output4Bttn.setOnClickListener(this);

      inputButton.setOnClickListener(this);
      activeSwitch.setOnClickListener(this);

      // Writes the pin number for this position into the shared rule, in the order of inputPins.
      if(groupPosition == 0){
        // This runs on every build, even without a click, so the current rule gains its input
        // entry as soon as the child is shown; group 4 writes the Integer 4 and group 7 writes 1.
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 21);
      } else if(groupPosition == 1){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 20);
      } else if(groupPosition == 2){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 16);
      } else if(groupPosition == 3){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 12);
      } else if(groupPosition == 4){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 4);
      } else if(groupPosition == 5){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 3);
      } else if(groupPosition == 6){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 2);
      } else if(groupPosition == 7){
        DataController.getInstance(_context.getApplicationContext()).rule.put("input", 1);
      }
    } else { //Output rule
      // The output editor only binds the four output buttons; the input fields keep pointing at
      // whatever input child was built before.
      LayoutInflater infalInflater = (LayoutInflater) this._context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rootview = ownView ? convertView : infalInflater.inflate(R.layout.list_item_output_rule, null);

      Output1Bttn = (Button) rootview.findViewById(R.id.output1);
      Output2Bttn = (Button) rootview.findViewById(R.id.output2);
      Output3Bttn = (Button) rootview.findViewById(R.id.output3);
      Output4Bttn = (Button) rootview.findViewById(R.id.output4);
      outputRuleInstructions = (TextView) rootview.findViewById(R.id.output_rule_instructions);
      // Names the output by its place after the inputs, so group 10 with numInputs 8 reads "match
      // output 3".
      outputRuleInstructions.setText("Select outputs that should match output " + ((groupPosition - numInputs) + 1));

      Output1Bttn.setOnClickListener(this);
      Output2Bttn.setOnClickListener(this);
      Output3Bttn.setOnClickListener(this);
      Output4Bttn.setOnClickListener(this);

      //SET BACKGROUND SELECTED

      outputsSelected.clear();
      // Same parsing of the outputs string as in the input editor.
      if (!_rule.get("outputs").toString().isEmpty()) {
        String[] outputs = _rule.get("outputs").toString().split(",");
        for (String output : outputs) {
          outputsSelected.add(output);
        }
      }

      if(outputsSelected.contains("5")){
        Output1Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output1Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }
      if(outputsSelected.contains("6")){
        Output2Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output2Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }
      if(outputsSelected.contains("13")){
        Output3Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output3Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }
      if(outputsSelected.contains("19")){
        Output4Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      } else {
        Output4Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      }

    }

    // Marks the view as this group's, for onClick and for a later convertView.
    rootview.setTag(groupPosition);


    return rootview;
  }

  /**
   * Children are not selectable, so taps act only through the controls' own listeners.
   */
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return false;
  }

  /**
   * Every tap first builds the tapped child again from the stored rule and then applies the
   * change. Type and rule taps also reset the simulator; output, active and input taps leave it
   * running.
   */
  @Override
  public void onClick(View v){
    // The child that holds the tapped view is the first parent tagged with its group. Building it
    // again in place points the fields, ruleOpen and the current rule at that group.
    View child = v;
    while (!(child.getTag() instanceof Integer)) child = (View) child.getParent();
    // The child is passed as convertView and its tag equals its group, so the same view is filled
    // again instead of a new one being inflated.
    getChildView((Integer) child.getTag(), 0, true, child, null);
    // Tags are compared as strings; a tag that matches no case still gets the rebuild but changes
    // nothing in the rule.
    switch(v.getTag().toString()){
      case "triggered":
        resetSimulator();
        InputTypeClicked(0);
        break;
      case "triggeredReset":
        resetSimulator();
        InputTypeClicked(1);
        break;
      case "reset":
        resetSimulator();
        InputTypeClicked(2);
        break;
      case "match":
        resetSimulator();
        InputRuleClicked(0);
        break;
      case "oppose":
        resetSimulator();
        InputRuleClicked(1);
        break;
      case "flip":
        resetSimulator();
        InputRuleClicked(2);
        break;
      case "output1":
        OutputSelected(0);
        break;
      case "output2":
        OutputSelected(1);
        break;
      case "output3":
        OutputSelected(2);
        break;
      case "output4":
        OutputSelected(3);
        break;
      case "activeSwitch":
        Active();
        break;
      case "input":
        inputColours();
        break;
    }
  }

  /**
   * Colours the chosen type button, clears the simulated output and records the type in the
   * current rule; any type other than 1 or 2 is coloured as 0 but stored as given.
   */
  public void InputTypeClicked(int type){
    if(type == 1){
      triggeredAndResetBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      triggeredBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      resetBtn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
    } else if(type == 2){
      resetBtn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      triggeredBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      triggeredAndResetBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
    } else {
      triggeredBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      triggeredAndResetBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      resetBtn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
    }
    outputState = false;

    inputType = type;
    InputType = inputType;
    // The rebuild in onClick made the tapped group's rule current, so the write lands in that
    // rule.
    DataController.getInstance(_context).rule.put("inputType", InputType);
    // The rule is stored back under its group's pin in allPins.
    DataController.getInstance(_context).rules.put(allPins[ruleOpen], DataController.getInstance(_context).rule);
  }

  /**
   * Same pattern for match, oppose and flip; a value outside 0 to 2 changes no colour but is still
   * stored.
   */
  public void InputRuleClicked(int rule) {
    //RULE INPUT = MATCH
    if(rule == 0){
      matchBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      opposeBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      flipBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
    }else if(rule == 1){
      matchBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      opposeBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
      flipBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
    }else if(rule == 2){
      matchBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      opposeBttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
      flipBttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
    }
    outputState = false;
    inputRule = rule;
    InputRule = inputRule;
    DataController.getInstance(_context).rule.put("inputRule", InputRule);
    // Same storage key as InputTypeClicked: allPins indexed by ruleOpen.
    DataController.getInstance(_context).rules.put(allPins[ruleOpen], DataController.getInstance(_context).rule);
  }

  /**
   * Toggles one output's pin name in outputsSelected and stores the joined list. The rebuild in
   * onClick refilled the list from the tapped group's saved rule, so the toggle starts from that
   * rule's state.
   */
  public void OutputSelected(int output){

    // A button is ignored in the rule of the output it stands for, the output groups starting at
    // numInputs, so an output never mirrors itself.
    if(output == 0 && ruleOpen != numInputs){
      // With numInputs 8, group 8 is Output 1, so tapping output1 there does nothing, while in
      // group 9 it adds or removes "5".
      if(!outputsSelected.contains("5")){
        Output1Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        outputsSelected.add("5");
      } else {
        Output1Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        outputsSelected.remove("5");
      }
    }
    if(output == 1 && ruleOpen != numInputs + 1){
      if(!outputsSelected.contains("6")){
        Output2Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        outputsSelected.add("6");
      } else {
        Output2Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        outputsSelected.remove("6");
      }
    }
    if(output == 2 && ruleOpen != numInputs + 2){
      if(!outputsSelected.contains("13")){
        Output3Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        outputsSelected.add("13");
      } else {
        Output3Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        outputsSelected.remove("13");
      }
    }
    if(output == 3 && ruleOpen != numInputs + 3){
      if(!outputsSelected.contains("19")){
        Output4Bttn.setBackgroundColor(_context.getResources().getColor(R.color.app_green));
        outputsSelected.add("19");
      } else {
        Output4Bttn.setBackgroundColor(_context.getResources().getColor(R.color.main_app_dark));
        outputsSelected.remove("19");
      }
    }

    // Joins in toggle order: starting from "13", adding "5" gives "13,5"; removing the last name
    // gives an empty string, which getChildView reads as no outputs.
    String outputs = TextUtils.join(",", outputsSelected);


    DataController.getInstance(_context).rule.put("outputs", outputs);
    // Like the input handlers, this one stores the rule under allPins, so it works for the
    // output groups too.
    DataController.getInstance(_context).rules.put(allPins[ruleOpen], DataController.getInstance(_context).rule);
  }

  /**
   * Flips active from the stored value rather than from the switch: 0 becomes 1, and any other
   * value becomes 0.
   */
  public void Active(){
    Map _rule = (Map) _rules.get(allPins[ruleOpen]);
    int active = Integer.valueOf(_rule.get("active").toString());

    // For example, a stored 1 sets State to 0, which is written to the rule and unchecks the
    // switch.
    if(active == 0){
      State = 1;
    }else{
      State = 0;
    }
    DataController.getInstance(_context).rule.put("active", State);
    DataController.getInstance(_context).rules.put(allPins[ruleOpen], DataController.getInstance(_context).rule);
    // Building the child again for the click set the switch from the old value, so it shows the new one.
    activeSwitch.setChecked(State == 1);
  }

  /**
   * Sets the input off and shows neither arm nor disarm as selected (both _na images). It uses the
   * input editor's fields, which the rebuild in onClick points at the tapped child.
   */
  public void resetSimulator(){
    inputState = 0;
    outputState = false;
    inputButton.setBackgroundResource(R.drawable.ipio_07);
    disarmButton.setBackgroundResource(R.drawable.disarmed_na);
    armButton.setBackgroundResource(R.drawable.armed_na);
  }

  /**
   * Toggles the simulated input and updates the output images. Turning the input on counts only
   * for inputType 0 or 1: match sets the output on, oppose off, and flip toggles it. Turning it
   * off counts only for inputType 1 or 2, with match off, oppose on and flip toggling. Otherwise
   * only the input image changes.
   */
  public void inputColours(){


    if(inputState == 1){
      inputState = 0; //OFF
      inputButton.setBackgroundResource(R.drawable.ipio_07);
      // Type 0 ignores the off edge, so with type 0 and match the output stays on after the input
      // goes off.
      if(inputType >= 1){
        switch(inputRule){
          case 1 :
            outputState = true;
            break;
          case 2 :
            outputState = !outputState;
            break;
          default :
            outputState = false;
            break;
        }

        if(outputState){
          armButton.setBackgroundResource(R.drawable.armed_sel);
          disarmButton.setBackgroundResource(R.drawable.disarmed_na);
        } else {
          armButton.setBackgroundResource(R.drawable.armed_na);
          disarmButton.setBackgroundResource(R.drawable.disarmed_sel);
        }

      }
    }else {
      inputState = 1; //ON
      inputButton.setBackgroundResource(R.drawable.ipio_03);
      // Type 2 ignores the on edge. With type 1 and flip, pressing on and then off toggles twice:
      // false, true, then false.
      if(inputType <= 1) {
        switch (inputRule) {
          case 1:
            outputState = false;
            break;
          case 2:
            outputState = !outputState;
            break;
          default:
            outputState = true;
            break;
        }


        if (outputState) {
          armButton.setBackgroundResource(R.drawable.armed_sel);
          disarmButton.setBackgroundResource(R.drawable.disarmed_na);
        } else {
          armButton.setBackgroundResource(R.drawable.armed_na);
          disarmButton.setBackgroundResource(R.drawable.disarmed_sel);
        }
      }

    }
  }
}
