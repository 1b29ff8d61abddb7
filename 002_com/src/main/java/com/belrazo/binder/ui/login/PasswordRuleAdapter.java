/*
 * Shows a list of password rules, giving each row a colour and icon by whether that rule currently
 * passes, and re-checks every rule against a candidate password. updatePassword sets each
 * PasswordRuleVo's matched flag, refreshes the list and reports whether all rules pass. getView
 * then reads those flags and turns each rule name and count into a localized message. The adapter
 * holds the rule list itself, and both methods work on the same objects.
 */
package com.belrazo.binder.ui.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.vo.PasswordRuleVo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordRuleAdapter extends BaseAdapter {

    private Context context;
    private List<PasswordRuleVo> passwordRules;

    public PasswordRuleAdapter(Context context) {
        passwordRules = new ArrayList<>();
        this.context = context;
    }

    public List<PasswordRuleVo> getPasswordRuleVos() {
        return passwordRules;
    }

    public void setPasswordRuleVos(List<PasswordRuleVo> passwordRuleVos){
        this.passwordRules = passwordRuleVos;
    }

    @Override
    public int getCount() {
        return passwordRules.size();
    }

    @Override
    public Object getItem(int position) {
        return passwordRules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PasswordRuleVo passwordRuleVo = passwordRules.get(position);
        ViewHolder holder;
        // Rows are reused through ViewHolder, so findViewById runs only when a new row is
        // inflated.
        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_password_rule_item, null);
            holder = new ViewHolder();
            holder.indicatorImage = (ImageView) convertView.findViewById(R.id.password_rule_indicator);
            holder.ruleText= (TextView) convertView.findViewById(R.id.password_rule_text);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        if (passwordRuleVo.isMatched()){
            holder.ruleText.setTextColor(ApplicationDelegate.getColor(R.color.password_rule_right));
            holder.indicatorImage.setImageResource(R.drawable.pssword_rule_right);
        }else{
            holder.ruleText.setTextColor(ApplicationDelegate.getColor(R.color.password_rule_error));
            holder.indicatorImage.setImageResource(R.drawable.password_rule_error);
        }

        // A rule name outside the five known ones leaves the row text empty, though the row still
        // gets a colour and icon from its matched flag.
        String ruleMessage="";
        if (passwordRuleVo.getRuleName().equals("character")){
            ruleMessage = ApplicationDelegate.getString(R.string.At_least_x_characters,passwordRuleVo.getRuleNum());
        }else if (passwordRuleVo.getRuleName().equals("lowercase")){
            ruleMessage = ApplicationDelegate.getString(R.string.At_least_x_lower_case,passwordRuleVo.getRuleNum());
        }else if (passwordRuleVo.getRuleName().equals("uppercase")){
            ruleMessage = ApplicationDelegate.getString(R.string.At_least_x_upper_case,passwordRuleVo.getRuleNum());
        }else if (passwordRuleVo.getRuleName().equals("digit")){
            ruleMessage = ApplicationDelegate.getString(R.string.At_least_x_numeric_character,passwordRuleVo.getRuleNum());
        }else if (passwordRuleVo.getRuleName().equals("special")) {
            ruleMessage = ApplicationDelegate.getString(R.string.At_least_x_special_character,passwordRuleVo.getRuleNum());
        }
        holder.ruleText.setText(ruleMessage);
        return convertView;
    }

    public boolean updatePassword(String pwd) {
        int matchNum = 0;
        // An empty rule list returns false without refreshing the list, so with no rules the
        // password is never accepted.
        if (passwordRules.size() > 0) {
            for (PasswordRuleVo passwordRuleVo : passwordRules) {
                if (passwordRuleVo.getRuleName().equals("character")) {

                    // Length rule example: with ruleNum 8 a 9-character password passes, while an
                    // empty or null one fails.
                    if (TextUtils.isEmpty(pwd)) {
                        passwordRuleVo.setMatched(false);
                    } else {
                        passwordRuleVo.setMatched(pwd.length() >= passwordRuleVo.getRuleNum());
                    }
                }

                if (passwordRuleVo.getRuleName().equals("lowercase")) {
                    // find() counts the letters anywhere in the password, not one unbroken run:
                    // with ruleNum 2, both "xab1" and "a1b" match. A ruleNum of 0 gives {0,},
                    // which matches any string.
                    String regEx = "(?:[a-z][^a-z]*){" +passwordRuleVo.getRuleNum() +",}";
                    Pattern pattern = Pattern.compile(regEx);
                    Matcher matcher = pattern.matcher(pwd);
                    passwordRuleVo.setMatched(matcher.find());
                }

                if (passwordRuleVo.getRuleName().equals("uppercase")) {
                    // Same counting as the lowercase rule, for A to Z.
                    String regEx = "(?:[A-Z][^A-Z]*){" +passwordRuleVo.getRuleNum() +",}";
                    Pattern pattern = Pattern.compile(regEx);
                    Matcher matcher = pattern.matcher(pwd);
                    passwordRuleVo.setMatched(matcher.find());
                }
                if (passwordRuleVo.getRuleName().equals("digit")) {
                    // Example with ruleNum 3: "a1b2c3" passes because three digits appear
                    // somewhere in it, while "12ab" fails.
                    String regEx = "(?:[0-9][^0-9]*){" +passwordRuleVo.getRuleNum() +",}";
                    Pattern pattern = Pattern.compile(regEx);
                    Matcher matcher = pattern.matcher(pwd);
                    passwordRuleVo.setMatched(matcher.find());
                }
                if (passwordRuleVo.getRuleName().equals("special")) {
                    // The rule description supplies the allowed special characters, placed inside
                    // a character class, and ruleNum sets the minimum repetition.
                    String regEx = "["+ passwordRuleVo.getRuleDesc() +"]{" +passwordRuleVo.getRuleNum() +",}";
                    Pattern pattern = Pattern.compile(regEx);
                    Matcher matcher = pattern.matcher(pwd);
                    passwordRuleVo.setMatched(matcher.find());
                }
                // A rule whose name matches none of the branches keeps its previous matched flag
                // and is counted with it.
                if (passwordRuleVo.isMatched()) {
                    matchNum++;
                }
            }
            // The list is refreshed before returning, so the rows recolour on each call whatever
            // the result.
            notifyDataSetChanged();
            if (matchNum == passwordRules.size()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    class ViewHolder{
        ImageView indicatorImage;
        TextView ruleText;
    }
}
