/*
 * Describes one password rule by name, number and an optional description, plus a matched flag
 * that starts false and changes only through setMatched.
 */
package com.belrazo.binder.ui.vo;

public class PasswordRuleVo {
    private String ruleName;
    private int ruleNum;
    private String ruleDesc;
    private boolean matched;

    /**
     * Leaves ruleDesc null; use the three-argument form when a description is needed.
     */
    public PasswordRuleVo(String ruleName,int ruleNum){
        this.ruleName = ruleName;
        this.ruleNum = ruleNum;
    }

    public PasswordRuleVo(String ruleName,int ruleNum,String ruleDesc){
        this.ruleName = ruleName;
        this.ruleNum = ruleNum;
        this.ruleDesc = ruleDesc;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public int getRuleNum() {
        return ruleNum;
    }

    public void setRuleNum(int ruleNum) {
        this.ruleNum = ruleNum;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public void setRuleDesc(String ruleDesc) {
        this.ruleDesc = ruleDesc;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
