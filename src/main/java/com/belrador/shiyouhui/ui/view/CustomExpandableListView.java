package com.belrador.shiyouhui.ui.view;

public class CustomExpandableListView  {
}
