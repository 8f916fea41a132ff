/*
 * Carries the extra payload stored inside a license: sub-site codes, a nested map of custom
 * attributes, and a flag plus licensed value for each of IP, MAC, CPU, mainboard and disk. Lombok
 * generates accessors, both constructors and a builder.
 */
package io.github.ws723;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 扩展内容
 */
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class ExtraLicenseContent {

    private Set<String> subSiteCodeSet; //子站码列表
    private Map<String, Map<String, String>> customContent; //自定义属性

    /**
     * Each is*Check flag decides whether the value after it is compared at all; when the flag is
     * false, that value is ignored.
     */
    private boolean isIpCheck; //是否审核IP
    private Set<String> ipAddress; //ip地址(可多个)
    private boolean isMacCheck; //是否审核mac
    private Set<String> macAddress; //mac地址(可多个)
    private boolean isCpuCheck; //是否审核cpu
    private String cpuSerial; //cpu Id
    private boolean isBoardCheck; //是否审核主板
    private String mainBoardSerial; //主板序列号
    private boolean isDiskCheck; //是否审核硬盘
    private String diskSerial; //硬盘序列号

}
