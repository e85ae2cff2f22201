package com.belrador.shiyouhui.ui.adapter;

public class SearchOrg2TransferAdapter  {
}
