package com.rensator.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 视频选择插件：MainActivity 以 "VideoPicker" 注册。
 */
@CapacitorPlugin(name = "VideoPicker")
public class VideoPickerPlugin extends Plugin {
}
