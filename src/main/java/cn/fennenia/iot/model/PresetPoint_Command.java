/*
 * Holds one preset point and one command as a pair; it has no persistence or parceling code of its
 * own.
 */
package cn.fennenia.iot.model;

public class PresetPoint_Command {
    private PresetPoint presetPoint;
    private Command command;

    public PresetPoint getPresetPoint() {
        return presetPoint;
    }

    public void setPresetPoint(PresetPoint presetPoint) {
        this.presetPoint = presetPoint;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
}
