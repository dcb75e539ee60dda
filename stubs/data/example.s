com.yy.ent.mobile.log.example.ExampleApp,50,http://s.example/profile
