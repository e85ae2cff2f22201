package com.belrador.shiyouhui.ui.activity.live;

public class PollingDevice  {
}
