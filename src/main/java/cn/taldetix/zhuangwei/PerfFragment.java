package cn.taldetix.zhuangwei;

import androidx.fragment.app.Fragment;

public class PerfFragment extends Fragment {
}
