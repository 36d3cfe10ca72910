package com.qualeno.app.edit;

public interface IEditLightItem {
    void refresh();
}
