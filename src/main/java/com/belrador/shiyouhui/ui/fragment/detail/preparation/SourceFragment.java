/*
 * A pager fragment that adds nothing to BasePagerFragment and keeps all its behavior.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

public class SourceFragment extends BasePagerFragment {

}
