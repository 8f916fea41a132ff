/*
 * Reads the CPU, first-disk and baseboard serials through OSHI and packs them into an SnVo. Blank
 * values become "unknown" and the others are trimmed; the debug flag only adds a log line.
 */
package io.github.ws723.util;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * 获取本机CPU、硬盘、主板序列号
 */
@Slf4j
public class SerialNumberUtil {

    private static final String UNKNOWN = "unknown";

    public static SnVo getAllSn() {
        return getAllSn(false);
    }

    public static SnVo getAllSn(boolean debug) {
        HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
        List<HWDiskStore> disks = hardware.getDiskStores();
        // Only the first disk store is read. With no disks, the disk serial becomes "unknown".
        SnVo snVo = new SnVo(orUnknown(hardware.getProcessor().getProcessorIdentifier().getProcessorID()),
                orUnknown(disks.isEmpty() ? null : disks.get(0).getSerial()),
                orUnknown(hardware.getComputerSystem().getBaseboard().getSerialNumber()));
        if (debug) {
            log.info("CPU序列号:{} 硬盘序列号:{} 主板序列号:{}", snVo.getCupId(), snVo.getDiskId(), snVo.getMainboard());
        }
        return snVo;
    }

    private static String orUnknown(String value) {
        // For example, null or "  " gives "unknown", and " AB12 " gives "AB12".
        return StringUtils.isBlank(value) ? UNKNOWN : value.trim();
    }

    @Getter
    @AllArgsConstructor
    public static class SnVo {
        private String cupId; //CPU序列号
        private String diskId; //硬盘序列号
        private String mainboard; //主板序列号
    }

}
