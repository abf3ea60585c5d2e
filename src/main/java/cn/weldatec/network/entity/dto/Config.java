/*
 * Response carrying a Qiniu Conf object beside the base status fields.
 */
package cn.weldatec.network.entity.dto;

import com.qiniu.conf.Conf;

/**
 * 设置对象<br>
 * 注意：
 * 包含详细的七牛配置信息。
 */
public class Config extends BaseDTO {

    private static final long serialVersionUID = -7648158183091346060L;
    public Conf config;

}
