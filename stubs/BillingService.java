/**
 * Stands in for the premium-SMS billing that buys the game. No message is ever sent and the
 * purchase is never granted, unless a test sets paid.
 */
public final class BillingService {
   // Only a test's own call sets this.
   public static boolean paid = false;

   private BillingService() {
   }

   /**
    * Would send the premium SMS with code to destination; answers whether the purchase was paid.
    */
   public static boolean sendPremiumSms(String code, String destination) {
      return paid;
   }
}
