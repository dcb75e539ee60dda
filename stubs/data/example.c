com.yy.ent.mobile.log.example.ExampleApp.placeOrder=5,10,300,50,3,9
com.yy.ent.mobile.log.example.PaymentClient.charge=1,1,60,50,2
