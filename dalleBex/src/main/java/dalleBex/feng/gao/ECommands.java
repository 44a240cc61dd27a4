/*
 * Command kinds the UI may request: plain input, clear, arrow keys, tab.
 */
package dalleBex.feng.gao;

public enum ECommands {
    ECmd_Normal,
    ECmd_Clear,
    ECmd_Arrow_Up,
    ECmd_Arrow_Dn,
    ECmd_Tab,
}
