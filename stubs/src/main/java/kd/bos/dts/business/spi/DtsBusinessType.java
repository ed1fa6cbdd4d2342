// Stand-in for the host platform's DTS business-type SPI (kd.bos.dts.business.spi.DtsBusinessType): a business
// that owns data-sync configs names itself by a code (stored in t_dts_datasyncconfig.fbusinesstype) and a title.
package kd.bos.dts.business.spi;

public interface DtsBusinessType {

    String getBusinessTypeCode();

    String getBusinessTypeName();
}
