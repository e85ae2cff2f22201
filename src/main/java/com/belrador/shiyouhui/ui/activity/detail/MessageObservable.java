package com.belrador.shiyouhui.ui.activity.detail;

public class MessageObservable  {
}
