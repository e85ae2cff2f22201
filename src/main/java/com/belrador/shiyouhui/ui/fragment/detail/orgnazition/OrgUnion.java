package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

/**
 * 机构联盟
 */
public class OrgUnion extends BasePagerFragment{}
