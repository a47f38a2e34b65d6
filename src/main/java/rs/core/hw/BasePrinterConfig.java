package rs.core.hw;

/**
 * Настройки задания печати; принтеры расширяют его полями с @SettingsField
 */
public class BasePrinterConfig {
}
