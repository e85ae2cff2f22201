package com.belrador.shiyouhui.ui.adapter;

public class EvaRulesThreeExpanableAdapter  {
}
