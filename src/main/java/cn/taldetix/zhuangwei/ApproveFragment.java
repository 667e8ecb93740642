package cn.taldetix.zhuangwei;

import androidx.fragment.app.Fragment;

public class ApproveFragment extends Fragment {
}
