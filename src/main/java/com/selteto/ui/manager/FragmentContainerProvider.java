package com.selteto.ui.manager;

/**
 * 提供 Fragment 容器 ID 的接口
 */
public interface FragmentContainerProvider {
    /**
     * 获取用于承载 Fragment 的容器视图 ID
     * @return 容器 ID
     */
    int getFragmentContainerId();
}
