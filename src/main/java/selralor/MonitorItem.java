package selralor;

import java.util.ArrayList;

/**
 * One watch-list row: the code, its name, one right value per visible title, and whether the row
 * is selected. The right-value list is never null.
 */
public class MonitorItem {
    private String code = "";
    private String name = "";
    private ArrayList<String> rightDatas = new ArrayList<String>();
    private boolean selected = false;

    public MonitorItem() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getRightDatas() {
        return rightDatas;
    }

    /**
     * Keeps the list by reference, so callers may fill it afterwards.
     */
    public void setRightDatas(ArrayList<String> rightDatas) {
        this.rightDatas = rightDatas;
    }

    /**
     * Empties the right values but keeps the list, so values can be added straight after. Code
     * and name are kept.
     */
    public void clearDatas() {
        rightDatas.clear();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
