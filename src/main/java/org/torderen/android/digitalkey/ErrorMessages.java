/*
 * Maps a service error code to a fixed Chinese description. CallbackAdapter uses it when the
 * result Bundle carries no "error_message".
 */
package org.torderen.android.digitalkey;

/**
 * ErrorMessages
 */
public interface ErrorMessages {

  static String getErrorMessage(int errorCode) {
    String message;
    // The codes fall in two ranges: 200xx for request and device conditions, such as Bluetooth
    // being switched off (20013), and 201xx for key and vehicle problems.
    switch (errorCode) {
      case 0:
        message = "成功";
        break;
      case 20000:
        message = "请求参数输入有误";
        break;
      case 20001:
        message = "正在执行中，勿频繁调用";
        break;
      case 20002:
        message = "执行超时";
        break;
      case 20010:
        message = "设备暂不支持此功能";
        break;
      case 20011:
        message = "系统版本过低，不支持此功能";
        break;
      case 20012:
        message = "网络不可用";
        break;
      case 20013:
        message = "蓝牙开关未开启";
        break;
      case 20020:
        message = "调用方未被授权";
        break;
      case 20021:
        message = "无此接口访问权限";
        break;
      case 20100:
        message = "本地无相关钥匙信息";
        break;
      case 20101:
        message = "钥匙不可用";
        break;
      case 20103:
        message = "该车型暂不支持";
        break;
      case 20105:
        message = "添加失败，请返回后重新添加";
        break;
      default:
        // Any code that is not listed, including -1, yields the unknown-error text.
        message = "未知错误";
    }
    return message;
  }
}
